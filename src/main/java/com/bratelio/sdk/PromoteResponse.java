package com.bratelio.sdk;

import java.util.List;
import java.util.Map;

/**
 * The promote reply. Gson fills the fields, and a field missing from the JSON stays null or false.
 */
final class PromoteResponse {

    List<PromoteItem> items;
    Map<String, String> config;
    boolean logEnabled;

}
