package AlvoVik;

/**
 * How a debit card transaction is paid.
 */
public enum DebitCardInfo {
    IN_PERSON,
    ONLINE
}
