/*
 * Turns invoice API responses into stored invoice records. parse dispatches on the request tag.
 * Only the download tag reads the body: _parseInvoice unwraps its "data" object and passes it to
 * _createInvoice, which replaces the stored invoice and its items. The create, cancel and decline
 * tags return true without reading the body, and unknown tags return null, which InvoiceManager
 * treats as a failed request.
 */
package api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import model.Invoice;
import model.InvoiceItem;

import notifications.InvoiceNotifications;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utilities.Utilities;

public class InvoiceParser implements ApiParser {

    protected Context _context;

    public InvoiceParser(Context context) {
        super();
        _context = context;
    }

    public Boolean parse(String requestTag, String jsonData) {

        if (requestTag.equals(InvoiceNotifications.invoiceDownloadTag)) {
            return _parseInvoice(jsonData);

        } else if (requestTag.equals(InvoiceNotifications.invoiceCreateTag)) {
            return true;

        } else if (requestTag.equals(InvoiceNotifications.invoiceCancelTag)) {
            return true;

        } else if (requestTag.equals(InvoiceNotifications.invoiceDeclineTag)) {
            return true;

        }

        return null;
    }

    /**
     * Returns null on malformed JSON or when there is no "data" object. It passes a null db, so
     * the records use their own storage calls.
     */
    protected Boolean _parseInvoice(String jsonData) {
        Boolean returnValue = null;
        try {
            JSONObject rootObject = new JSONObject(jsonData);
            rootObject = Utilities.getSafeJSONObject(rootObject, "data");
            if (rootObject != null) {
                returnValue = _createInvoice(rootObject, null);
            }
        } catch (JSONException e) {
        }

        return returnValue;
    }

    /**
     * With a null db, each Invoice and InvoiceItem call uses its own storage access; otherwise it
     * uses the given database. Returns true only when the object has a nonzero "id". An id that is
     * 0 or missing returns null and stores nothing.
     */
    protected Boolean _createInvoice(JSONObject object, SQLiteDatabase db) {
        Boolean returnValue = null;
        if (object != null) {
            Integer invoiceId = Utilities.getSafeInteger(object, "id", 0);
            if (invoiceId != 0) {
                Invoice invoice = new Invoice(_context, invoiceId);
                if (db == null) {
                    // Removing the stored invoice before re-adding it at the end makes a repeated
                    // download replace the record rather than store a second copy.
                    invoice.remove();
                } else {
                    invoice.remove(db);
                }

                invoice.setJobId(Utilities.getSafeInteger(object, "job_id", 0));
                invoice.setSenderId(Utilities.getSafeInteger(object, "sender_id", 0));
                invoice.setReceipientId(Utilities.getSafeInteger(object, "recipient_id", 0));

                String status = Utilities.getSafeString(object, "status", "");
                // The server status "funded" is stored as "paid". Every other status is kept as
                // is, including "" when the field is absent.
                if (status.equals("funded")) {
                    status = "paid";
                }

                invoice.setStatus(status);
                invoice.setAmount(Utilities.getSafeFloat(object, "amount"));
                invoice.setVat(Utilities.getSafeFloat(object, "vat"));
                invoice.setFundedAt(Utilities.getSafeString(object, "funded_at", ""));
                invoice.setApprovedAt(Utilities.getSafeString(object, "approved_at", ""));
                invoice.setCreatedAt(Utilities.getSafeString(object, "created_at", ""));
                invoice.setReference(Utilities.getSafeString(object, "reference", ""));
                invoice.setEscrowAmount(Utilities.getSafeFloat(object, "escrow"));

                JSONArray items = Utilities.getSafeJSONArray(object, "items");
                // Stored items are cleared and rewritten only when the response has at least one
                // item. An empty or missing "items" array leaves earlier items in place.
                if (items != null && items.length() > 0) {

                    int numberOfItems = items.length();
                    InvoiceItem itemDb = new InvoiceItem(_context);
                    if (db == null) {
                        itemDb.remove(invoice.getId());
                    } else {
                        itemDb.remove(invoice.getId(), db);
                    }

                    for (int i = 0; i < numberOfItems; i++) {
                        JSONObject item = Utilities.getSafeJSONObjectFromArray(items, i);
                        // Entries that are not JSON objects are skipped, so fewer than
                        // numberOfItems items may be stored.
                        if (item != null) {
                            InvoiceItem invoiceItem = new InvoiceItem(_context);
                            invoiceItem.setItemId(Utilities.getSafeInteger(item, "id"));
                            invoiceItem.setParentId(invoice.getId());
                            invoiceItem.setDescription(Utilities.getSafeString(item, "description", ""));
                            invoiceItem.setCount(Utilities.getSafeInteger(item, "count"));
                            invoiceItem.setUnit(Utilities.getSafeString(item, "unit", ""));
                            invoiceItem.setRate(Utilities.getSafeFloat(item, "net_rate"));
                            invoiceItem.setAmount(Utilities.getSafeFloat(item, "net_amount"));
                            invoiceItem.setStartAt(Utilities.getSafeString(item, "start_at", ""));
                            invoiceItem.setEndAt(Utilities.getSafeString(item, "end_at", ""));
                            if (db == null) {
                                invoiceItem.add();
                            } else {
                                invoiceItem.add(db);
                            }
                        }
                    }
                }

                // The invoice row is added only after its items have been written.
                if (db == null) {
                    invoice.add();
                } else {
                    invoice.add(db);
                }

                returnValue = true;
            }
        }
        return returnValue;
    }
}
