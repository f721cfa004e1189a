/*
 * Decorates another request factory by letting the delegate build each request and then applying
 * every entry of a header map to it. The map is read on every createRequest call, so any change
 * made to it, such as a new Authorization value, applies to requests created afterwards.
 */
package com.veltenia.gae.jds.client;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpRequestFactory;

public class HeaderMapClientHttpRequestFactory implements ClientHttpRequestFactory {

    private final ClientHttpRequestFactory delegate;
    private final Map<String, String> headerMap;

    public HeaderMapClientHttpRequestFactory(ClientHttpRequestFactory delegate, Map<String, String> headerMap) {
        this.delegate = delegate;
        this.headerMap = headerMap;
    }

    @Override
    public ClientHttpRequest createRequest(URI uri, HttpMethod method) throws IOException {
        ClientHttpRequest request = delegate.createRequest(uri, method);

        // A null map leaves the delegate's request unchanged.
        if (null != headerMap) {
            for (Map.Entry<String, String> entry : headerMap.entrySet()) {
                // set replaces, so a header the delegate already set keeps only this value.
                request.getHeaders().set(entry.getKey(), entry.getValue());
            }            
        }
        
        return request;
    }

    public Map<String, String> getHeaderMap() {
        return headerMap;
    }
}
