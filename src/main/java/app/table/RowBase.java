/*
 * Raw-typed Row subclass that OrderRow and TextRow extend.
 */
package app.table;

public class RowBase extends Row {

}
