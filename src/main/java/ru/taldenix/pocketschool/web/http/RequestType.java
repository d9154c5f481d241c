/*
 * HTTP methods that okHttpRequest dispatches on to pick a helper.
 */
package ru.taldenix.pocketschool.web.http;

public enum RequestType {
    GET,
    POST,
    PUT,
    DELETE
}
