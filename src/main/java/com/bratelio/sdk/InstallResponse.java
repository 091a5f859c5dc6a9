package com.bratelio.sdk;

/**
 * The install report reply. Gson fills the field, and a missing status stays 0.
 */
final class InstallResponse {

    int status;

}
