/*
 * Holds one user's three profile names, photo path and password as plain fields, with no behaviour
 * of its own.
 */
package ru.taldenix.pocketschool.dto;

/**
 * A row of UsersTable: the three profile names (USER_NAME1..3), the photo path and the decrypted
 * password.
 */
public class User {
    public String firstName;
    public String secondName;
    public String thirdName;
    public String imagePath;
    public String password;

    public User() {
    }
}
