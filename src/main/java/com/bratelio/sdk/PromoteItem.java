package com.bratelio.sdk;

/**
 * One name and value pair of a promote reply. Gson fills the fields.
 */
final class PromoteItem {

    String name;
    String value;

}
