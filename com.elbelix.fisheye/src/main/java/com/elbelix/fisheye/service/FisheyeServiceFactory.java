/*
 * Creates FisheyeService instances, backed by FisheyeServiceImpl, for the given FishEye base URL.
 */
package com.elbelix.fisheye.service;

import com.elbelix.fisheye.internal.service.FisheyeServiceImpl;

public final class FisheyeServiceFactory {
    private FisheyeServiceFactory() {
    }
    
    public static FisheyeService createService(String baseUrl) {
        return new FisheyeServiceImpl(baseUrl);
    }
}
