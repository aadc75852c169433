package com.sabpaisa.gateway.android.sdk.models

/**
 * Answer of the event-tracking call; no caller reads a field of it.
 */
class EventApiModelResponseModel
