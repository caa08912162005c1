package game;

public interface NativeCalls {

	void sendBuy(int time);

	void showAD(int time);

	void restorePurchase(int time);

}
