/*
 * Declares the purchase, advert and restore entry points the game calls.
 */
package game;

public interface NativeCalls {

	void sendBuy(int index);

	void showAD(int index);

	void restorePurchase(int index);

}
