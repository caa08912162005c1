/*
 * Tests purchases from two sides: through GooglePlayIAP, as the game uses it, and through
 * IabHelper directly, both against the InAppBillingService that GameStartTest.start binds. The
 * test's own RSA key pair signs the purchase data. The service makes the next buy paid only after
 * setNextPurchasePaid; otherwise it answers with RESPONSE_CODE 1, which resultCode turns into
 * RESULT_CANCELED. A paid item stays owned in the service, so buying it again gets code 7.
 */
package game;

import static game.GameStartTest.answer;
import static game.GameStartTest.answerPurchase;
import static game.GameStartTest.billing;
import static game.GameStartTest.controller;
import static game.GameStartTest.game;
import static game.GameStartTest.idle;
import static game.GameStartTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.android.vending.billing.InAppBillingService;

import game.iap.util.IabHelper;
import game.iap.util.IabResult;
import game.iap.util.Inventory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * One key pair for the whole class; only the direct IabHelper test hands its public key to a
     * helper.
     */
    private static final KeyPair keys = keyPair();

    private static KeyPair keyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Signs the way IabHelper.verifiedPurchase checks: SHA1withRSA over the default-charset bytes,
     * encoded in standard Base64, which android Base64.DEFAULT decodes.
     */
    private static String sign(String data) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(data.getBytes());
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    /**
     * Minimal purchase data with the two fields that Purchase reads: "gold" gives productId gold
     * and purchaseToken token-gold, the token that consumeAsync sends.
     */
    private static String purchase(String sku) {
        return "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku + "\"}";
    }

    /**
     * Polls up to 1000 times at 5 ms each, about 5 s, running the main looper each round so the
     * helper's posted listener can fill result[0]; it returns without error on timeout.
     */
    private static void waitFor(Object[] result) throws InterruptedException {
        for (int i = 0; i < 1000 && result[0] == null; i++) {
            Thread.sleep(5);
            idle();
        }
    }

    @Test
    public void buyLaunchesThePurchaseScreenAndAnUnpaidAnswerReachesTheGameAsFailure() throws Exception {
        GameActivity activity = start();
        // Item 4 starts no purchase screen, as the null request below shows.
        GooglePlayIAP.googlePlayIAP.sendBuy(4);
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        GooglePlayIAP.googlePlayIAP.sendBuy(1);
        // 10001 is the request code expected for item 1's screen.
        assertEquals(10001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // The first purchase is still waiting, so this one is refused with a retry toast.
        GooglePlayIAP.googlePlayIAP.sendBuy(2);
        idle();
        assertEquals("Please retry in a few seconds.", ShadowToast.getTextOfLatestToast());
        ShadowLog.clear();
        // No paid purchase was set, so the answer carries RESPONSE_CODE 1 and reaches the game as
        // Buy -1.
        answerPurchase(activity);
        assertEquals(List.of("Buy -1"), game());
    }

    @Test
    public void paidPurchaseFailsTheAppsKeyAndIsThenRefusedAsOwned() throws Exception {
        GameActivity activity = start();
        // Signed with the test's key; the service still records the item as owned.
        billing.setNextPurchasePaid(purchase(GooglePlayIAP.SKU_GOLD1), sign(purchase(GooglePlayIAP.SKU_GOLD1)));
        GooglePlayIAP.googlePlayIAP.sendBuy(1);
        ShadowLog.clear();
        answerPurchase(activity);
        // The second buy gets code 7 from the service and is reported as Buy -1 as well.
        GooglePlayIAP.googlePlayIAP.sendBuy(1);
        idle();
        assertEquals(List.of("Buy -1", "Buy -1"), game());
        // Across both buys, exactly one "Buy Error consumeItem" line is expected.
        assertEquals(1, ShadowLog.getLogsForTag(GooglePlayIAP.TAG).stream()
                .filter(item -> item.msg.equals("Buy Error consumeItem")).count());
    }

    @Test
    public void restoreSkipsAFullVersionNotSignedWithTheAppsKey() throws Exception {
        GameActivity activity = start();
        billing.setNextPurchasePaid(purchase(GooglePlayIAP.SKU_FULL), sign(purchase(GooglePlayIAP.SKU_FULL)));
        GooglePlayIAP.googlePlayIAP.sendBuy(0);
        answerPurchase(activity);
        // Restarts the activity fully before restoring.
        controller.pause().stop().start().resume();
        idle();
        ShadowLog.clear();
        GooglePlayIAP.googlePlayIAP.restorePurchase(0);
        // The owned full version was not signed with the app's key, so restoring reports nothing
        // to the game.
        assertEquals(List.of(), game());
    }

    @Test
    public void withoutABillingServiceSetupFailsAndAPurchaseCannotStart() {
        // No service is bound in this test, so setup must fail.
        IabHelper helper = new IabHelper(RuntimeEnvironment.getApplication(), "key");
        Object[] result = new Object[1];
        helper.startSetup(setup -> result[0] = setup);
        idle();
        // 3 is BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE.
        assertEquals(3, ((IabResult) result[0]).getResponse());
        // flagStartAsync throws before the null activity or the null listener is touched.
        assertThrows(IllegalStateException.class, () -> helper.launchPurchaseFlow(null, "gold", 1, null, ""));
    }

    @Test
    public void resultMessagesCarryTheCodesDescription() {
        // A message with text gets the code's description appended, and a blank message is
        // replaced by the description.
        assertEquals("Unable to buy item (response: 7:Item already owned)", new IabResult(7, "Unable to buy item").getMessage());
        assertEquals("-1003:Purchase signature verification failed", new IabResult(-1003, " ").getMessage());
        assertTrue(new IabResult(-1005, null).isFailure());
    }

    @Test
    public void helperVerifiesPurchasesAndConsumesThem() throws Exception {
        GameActivity activity = start();
        // getEncoded gives the X.509 form, which the helper decodes with X509EncodedKeySpec.
        IabHelper helper = new IabHelper(activity, Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        Object[] result = new Object[2];
        helper.startSetup(setup -> result[0] = setup);
        idle();
        // Succeeds because the bound binder attached its interface under DESCRIPTOR in this
        // process.
        assertTrue(((IabResult) result[0]).isSuccess());

        billing.setNextPurchasePaid(purchase("gold"), sign(purchase("gold")));
        helper.launchPurchaseFlow(activity, "gold", 1, (purchase, info) -> { result[0] = purchase; result[1] = info; }, "");
        // The flow was launched under request code 1, so the answer is handed back under 1.
        assertTrue(helper.handleActivityResult(1, InAppBillingService.resultCode(answer(activity)), answer(activity)));
        assertTrue(((IabResult) result[0]).isSuccess());
        assertEquals("gold", ((game.iap.util.Purchase) result[1]).getSku());

        // The signature is over other data, so verification fails even though the service now owns
        // silver.
        billing.setNextPurchasePaid(purchase("silver"), sign(purchase("forged")));
        helper.launchPurchaseFlow(activity, "silver", 2, (purchase, info) -> result[0] = purchase, "");
        helper.handleActivityResult(2, InAppBillingService.resultCode(answer(activity)), answer(activity));
        assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, ((IabResult) result[0]).getResponse());
        // silver is owned as well but fails verification, so only gold is listed.
        assertEquals("[" + purchase("gold") + "]", helper.getAllPurchases().toString());

        helper.launchPurchaseFlow(activity, "gold", 3, (purchase, info) -> result[0] = purchase, "");
        // gold is already owned, so the service answers 7 and the listener runs at once, with no
        // screen.
        assertEquals(7, ((IabResult) result[0]).getResponse());

        result[0] = null;
        helper.queryInventoryAsync((query, inventory) -> result[0] = inventory);
        waitFor(result);
        Object[] consumed = new Object[1];
        // Consumes by gold's token; the service removes that entry and answers 0.
        helper.consumeAsync(((Inventory) result[0]).getPurchase("gold"), (purchase, consume) -> consumed[0] = consume);
        waitFor(consumed);
        assertTrue(((IabResult) consumed[0]).isSuccess());
        // Empty even though silver is still owned, because its entry never verifies.
        assertEquals("[]", helper.getAllPurchases().toString());
    }
}
