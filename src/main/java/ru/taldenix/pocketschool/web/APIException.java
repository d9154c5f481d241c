/*
 * Checked exception that carries the server's error description for a failed API task.
 */
package ru.taldenix.pocketschool.web;

public class APIException extends Exception {
    public APIException(String s) {
        super(s);
    }
}
