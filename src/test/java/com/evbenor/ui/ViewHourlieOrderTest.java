/*
 * Robolectric test in which a buyer pays for hourlie 11 through backend calls and then opens the
 * resulting order from its work stream in the app. The order screen must show status, quantity,
 * price, requirements and a due date three days after the order was created. The purchase is made
 * before the app logs in, so the stream and its first message exist when the screen opens.
 */
package com.evbenor.ui;

import static org.junit.Assert.assertEquals;
import static testsupport.Streams.openStream;
import static testsupport.Streams.shown;
import static testsupport.Streams.tap;

import android.content.Intent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import model.StreamMessage;

import org.json.JSONObject;
import org.junit.Test;

import testsupport.AppTestBase;

/**
 * The buyer of an hourlie opens the order from its work stream in
 * WorkStreamHourlieProposalActivity.
 */
public class ViewHourlieOrderTest extends AppTestBase {

	@Test
	public void orderShowsItsStatusRequirementsAndDeliveryDate() throws Exception {
		String buyer = call("POST", "/v1/user/login", null, "email=buyer@example.com&password=secret1");
		String page = new JSONObject(call("POST", "/v1/payment/checkout?provider=adyen", buyer,
				"{\"inputs\":[{\"type\":\"HourlieEntity\",\"id\":11}],\"headers\":{}}")).getString("nextUrl");
		// Payments are marked paid before nextUrl is fetched, so following it completes the
		// checkout.
		server.setPaymentsPaid(true);
		// nextUrl is absolute; removing the server base leaves the path that call expects.
		call("GET", page.substring(server.baseUrl().length()), buyer, null);
		// The first stream in the default folder is taken as the new order.
		JSONObject order = new JSONObject(call("GET", "/v1/stream?f[folder]=default", buyer, null)).getJSONArray("data").getJSONObject(0);

		login("buyer@example.com", "secret1");
		WorkStreamActivity stream = openStream(order.getInt("id"));
		StreamMessage bought = shown(stream).get(0);
		assertEquals("hourlie", bought.getStreamMessageEvent());
		// Tapping the proposal link of the bought message starts the order screen, which is
		// checked and then launched.
		tap(stream, "proposal", bought.messageDataId());
		Intent opened = nextStarted(stream);
		assertEquals(WorkStreamHourlieProposalActivity.class.getName(), opened.getComponent().getClassName());

		WorkStreamHourlieProposalActivity screen = launch(WorkStreamHourlieProposalActivity.class, opened);
		// The wait lasts until the content is visible and both the status field and the
		// requirements field have text.
		waitUntil(() -> screen.findViewById(android.R.id.content).getVisibility() == View.VISIBLE
				&& text(screen, R.id.textView8).length() > 0 && text(screen, R.id.textView4).length() > 0);
		assertEquals("accepted", text(screen, R.id.textView8));
		assertEquals("1", text(screen, R.id.textView2));
		assertEquals("£ 60.00", text(screen, R.id.textView7));
		assertEquals("Your business name, colours you like and a few words about the business.", text(screen, R.id.textView4));
		// The expected due date is the creation time plus three calendar days, so Calendar rolls
		// the month over: day 30 of a 30-day month gives day 3 of the next month. Both formats use
		// the default time zone.
		Calendar due = Calendar.getInstance();
		due.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(order.getString("created_at")));
		due.add(Calendar.DATE, 3);
		assertEquals(new SimpleDateFormat("dd MMMM yyyy").format(due.getTime()), text(screen, R.id.textView11));
	}

}
