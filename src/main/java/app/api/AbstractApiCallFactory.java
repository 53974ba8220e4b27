package app.api;

public abstract class AbstractApiCallFactory implements BaseApiServiceDelegate.ApiCallFactory {
}
