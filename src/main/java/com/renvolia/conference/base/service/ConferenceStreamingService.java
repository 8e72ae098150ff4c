package com.renvolia.conference.base.service;

import com.renvolia.framework.player.StreamingService;

/**
 * Service to handle the streaming player.
 */

public class ConferenceStreamingService extends StreamingService {

    /**
     * Adds no members of its own; all behaviour comes from StreamingService.
     */
    private static final String TAG = "ConferenceStreamingService";

}
