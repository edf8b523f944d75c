/*
 * Holds per-user settings saved as JSON; timezone is an IANA zone ID and defaults to UTC.
 */
package mirifen;

public class UserData {
    public String timezone = "UTC";
}
