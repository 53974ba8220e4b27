/*
 * Adapts ApiCallFactory to a typed form: createCall casts the service object to T without a check
 * and hands the headers and body to the subclass's invokeCall.
 */
package app.api;

import java.util.Map;

import retrofit2.Call;

public abstract class AbstractApiCallFactory<T> implements BaseApiServiceDelegate.ApiCallFactory {

    @SuppressWarnings("unchecked")
    @Override
    public Call createCall(Object apiService, Map<String, String> headerParams, String body) {
        return invokeCall((T) apiService, headerParams, body);
    }

    public abstract Call invokeCall(T apiService, Map<String, String> headers, String body);
}
