package model;

/** The permissions that app.parser.ProcessParser keeps. */
public class Permissions {
}
