package com.sabpaisa.gateway.android.sdk.models

/**
 * Body of the event-tracking call; no caller sets a field of it.
 */
class EventApiModelRequestModel
