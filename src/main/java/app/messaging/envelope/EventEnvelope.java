/*
 * Holds one MessagingClientEvent in an envelope that cannot change after construction; callers get
 * a Builder from builder(), optionally set the event, build, and may then encode the envelope to
 * bytes through M_2.
 */
package app.messaging.envelope;

import com.google.firebase.messaging.M_2;
import com.google.firebase.messaging.reporting.MessagingClientEvent;

public final class EventEnvelope {
  /**
   * Built with no event set, so its event is null.
   */
  private static final EventEnvelope DEFAULT_INSTANCE = EventEnvelope.builder().build();
  private final MessagingClientEvent event;

  public static final class Builder {
    private MessagingClientEvent event = null;

    Builder() {}

    public Builder setEvent(MessagingClientEvent value) {
      this.event = value;
      return this;
    }

    public EventEnvelope build() {
      return new EventEnvelope(
          event
      );
    }
  }

  EventEnvelope(final MessagingClientEvent event) {
    this.event = event;
  }

  public static Builder builder () {
    return new Builder();
  }

  public MessagingClientEvent getEvent() {
    return this.event;
  }


  /**
   * Encodes this envelope to a byte array.
   *
   * @return The encoded bytes.
   */
  public byte[] toByteArray() {
    return M_2.a(this);
  }
}
