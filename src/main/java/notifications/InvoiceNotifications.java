/*
 * Holds string names for four invoice operations: download has Complete and Failed, while create,
 * cancel and decline each add a Bad name; there is one tag per operation, and every value repeats
 * its field name.
 */
package notifications;

public class InvoiceNotifications {
	// Notifications
	public static String invoiceDownloadCompleteNotification = "invoiceDownloadCompleteNotification";
	public static String invoiceDownloadFailedNotification = "invoiceDownloadFailedNotification";
	
	/**
	 * Invoice release and invoice accept names are kept in PaymentNotifications, not here.
	 */
	public static String invoiceCreateCompleteNotification = "invoiceCreateCompleteNotification";
	public static String invoiceCreateFailedNotification = "invoiceCreateFailedNotification";
	public static String invoiceCreateBadNotification = "invoiceCreateBadNotification";
	
	public static String invoiceCancelCompleteNotification = "invoiceCancelCompleteNotification";
	public static String invoiceCancelFailedNotification = "invoiceCancelFailedNotification";
	public static String invoiceCancelBadNotification = "invoiceCancelBadNotification";

	public static String invoiceDeclineCompleteNotification = "invoiceDeclineCompleteNotification";
	public static String invoiceDeclineFailedNotification = "invoiceDeclineFailedNotification";
	public static String invoiceDeclineBadNotification = "invoiceDeclineBadNotification";
	
	// Tags
	public static String invoiceDownloadTag = "invoiceDownloadTag";
	public static String invoiceCreateTag = "invoiceCreateTag";
	public static String invoiceCancelTag = "invoiceCancelTag";
	public static String invoiceDeclineTag = "invoiceDeclineTag";
}
