/*
 * Turns a JSON array of probe port specs into a list of integer ports and hands out one at random.
 * parse must run first to fill the list; until then isValid is false and getPort returns -1. The
 * object is Serializable, so the list travels with it.
 */
package co.mellevel.lib.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;

public class ProbePorts implements Serializable {

    private static final long serialVersionUID = -5022069150630789333L;

    private ArrayList<Integer> portList = new ArrayList<>();

    /**
     * Picks a random index into portList with a time-seeded Random; -1 means no ports were parsed.
     */
    public int getPort() {
        int port = -1;
        if (!portList.isEmpty()) {
            Random random = new Random(System.currentTimeMillis());
            int index = random.nextInt(portList.size());
            int t = portList.get(index);
            port = t;
        }
        return port;
    }

    public boolean isValid() {
        return !portList.isEmpty();
    }

    /**
     * Only strings beginning with "udp:" are read; others are ignored. The rest is split on
     * commas, and each token is a single port or an inclusive low-high range with its ends in
     * either order. Example: "udp:500,4502-4500" yields 500, 4500, 4501 and 4502.
     */
    public void parse(JSONArray array) {
        if (array != null) {
            Set<Integer> set = new HashSet<>();

            for (int i = 0; i < array.length(); i++) {
                String portStr = array.optString(i);
                if (portStr.startsWith("udp:")) {
                    String value = portStr.substring(4);
                    String[] values = value.split(",");
                    if (values != null && values.length > 0) {
                        for (int j = 0; j < values.length; j++) {
                            value = values[j];
                            String[] range = value.split("-");
                            // Tokens that do not split into exactly two parts are parsed as one
                            // number, and a non-numeric token is dropped.
                            if (range == null || range.length != 2) {
                                try {
                                    set.add(Integer.parseInt(value));
                                } catch (NumberFormatException e) {
                                    // malformed entries are skipped
                                }
                            } else {
                                try {
                                    int low = Math.min(Integer.parseInt(range[0]), Integer.parseInt(range[1]));
                                    int high = Math.max(Integer.parseInt(range[0]), Integer.parseInt(range[1]));
                                    for (int n = low; n <= high; n++) {
                                        set.add(n);
                                    }
                                } catch (NumberFormatException e) {
                                    // malformed ranges are skipped
                                }
                            }
                        }
                    }
                }

                Iterator iterator = set.iterator();
                while (iterator.hasNext()) {
                    portList.add((Integer) iterator.next());
                }
            }
        }
    }

}
