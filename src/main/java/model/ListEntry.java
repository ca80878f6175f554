package model;

/** An entry of the list that app.parser.ProcessParser keeps. */
public class ListEntry {
}
