/*
 * Holds string names for seven payment operations and one tag for each. Hourlie checkout,
 * urgent-job checkout and escrow query have only Complete and Failed; proposal acceptance, deposit
 * acceptance, invoice release and invoice accept add a third Purchase name. Every value repeats
 * its field name.
 */
package notifications;

public class PaymentNotifications {
	// Notifications
	public static String checkoutHourlieCompleteNotification = "checkoutHourlieCompleteNotification";
	public static String checkoutHourlieFailedNotification = "checkoutHourlieFailedNotification";
	
	public static String checkoutJobUrgentCompleteNotification = "checkoutJobUrgentCompleteNotification";
	public static String checkoutJobUrgentFailedNotification = "checkoutJobUrgentFailedNotification";
	
	public static String checkoutProposalAcceptedCompleteNotification = "checkoutProposalAcceptedCompleteNotification";
	public static String checkoutProposalAcceptedFailedNotification = "checkoutProposalAcceptedFailedNotification";
	/**
	 * The third name in these groups ends in Purchase, not Bad as in the other notification
	 * classes.
	 */
	public static String checkoutProposalAcceptedPurchaseNotification = "checkoutProposalAcceptedPurchaseNotification";
	
	public static String checkoutDepositAcceptedCompleteNotification = "checkoutDepositAcceptedCompleteNotification";
	public static String checkoutDepositAcceptedFailedNotification = "checkoutDepositAcceptedFailedNotification";
	public static String checkoutDepositAcceptedPurchaseNotification = "checkoutDepositAcceptedPurchaseNotification";
	
	/**
	 * Escrow query is the one operation here whose names start with neither checkout nor invoice.
	 */
	public static String queryEscrowCompleteNotification = "queryEscrowCompleteNotification";
	public static String queryEscrowFailedNotification = "queryEscrowFailedNotification";
	
	/**
	 * Invoice release and accept names live here rather than in InvoiceNotifications, and their
	 * values do not collide with that class's invoice values.
	 */
	public static String invoiceReleaseCompleteNotification = "invoiceReleaseCompleteNotification";
	public static String invoiceReleaseFailedNotification = "invoiceReleaseFailedNotification";
	public static String invoiceReleasePurchaseNotification = "invoiceReleasePurchaseNotification";
	
	public static String invoiceAcceptCompleteNotification = "invoiceAcceptCompleteNotification";
	public static String invoiceAcceptFailedNotification = "invoiceAcceptFailedNotification";
	public static String invoiceAcceptPurchaseNotification = "invoiceAcceptPurchaseNotification";
	
	// Tags
	public static String checkoutHourlieTag = "checkoutHourlieTag";
	public static String checkoutJobUrgentTag = "checkoutJobUrgentTag";
	public static String checkoutProposalAcceptedTag = "checkoutProposalAcceptedTag";
	public static String checkoutDepositAcceptedTag = "checkoutDepositAcceptedTag";
	public static String queryEscrowTag = "queryEscrowTag";
	public static String invoiceReleaseTag = "invoiceReleaseTag";
	public static String invoiceAcceptTag = "invoiceAcceptTag";
}
