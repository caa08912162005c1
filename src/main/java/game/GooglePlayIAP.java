/*
 * Connects the game's native-call interface to Google Play in-app billing. setupIAPOnCreate must
 * run first: it creates the helper, stores static references and caches all owned purchases as
 * JSON text. sendBuy maps an index from 0 to 3 to a product and starts the purchase flow. The
 * purchase listener reports the outcome through GameLib.Buy with that same index, or -1 on
 * failure. Gold items are consumed by setting skuConsume and querying the inventory, and the
 * query's listener consumes the matching purchase. restorePurchase replays the cached list.
 */
package game;

import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import game.iap.util.IabHelper;
import game.iap.util.IabResult;
import game.iap.util.Inventory;
import game.iap.util.Purchase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayIAP implements NativeCalls{

	 static final boolean DebugEnabled = false;

	 final static String SKU_FULL = "com.bmt.ewwokfull.removead";
		final static String SKU_GOLD1 = "com.bmt.ewwok.full.gold50000";
		final static String SKU_GOLD2 = "com.bmt.ewwok.full.gold150000";
		final static String SKU_GOLD3 = "com.bmt.ewwok.full.gold500000";
		
	    private IabHelper mHelper;
	    /**
	     * JSON text of owned purchases, captured once when setup succeeds and read only by
	     * restore.
	     */
	    private String arrayString;
	    final static String TAG = "EternityWars";
	    /**
	     * Both statics are set in setupIAPOnCreate and point at the most recently set-up activity
	     * and instance.
	     */
	    static GameActivity gameActivity;
		public static GooglePlayIAP googlePlayIAP;
	    
		final static int RC_REQUEST_FULL = 10000;
		final static int RC_REQUEST_GOLD1 = 10001;
		final static int RC_REQUEST_GOLD2 = 10002;
		final static int RC_REQUEST_GOLD3 = 10003;
		/**
		 * Product of the purchase in flight, set just before launchPurchaseFlow. A failed purchase
		 * uses it to choose what to consume.
		 */
		String SKU_buy = null;
		
	public void setupIAPOnCreate(GameActivity ga) {
		gameActivity = ga;
		googlePlayIAP = this;
    	String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    	// Create the helper, passing it our context and the public key to verify signatures with
    	mHelper = new IabHelper(gameActivity, base64EncodedPublicKey);

    	// enable debug logging (for a production application, you should set this to false).
    	mHelper.enableDebugLogging(DebugEnabled);

    	 mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
             public void onIabSetupFinished(IabResult result)
             {
           	  // Reset first, so a failed setup or a RemoteException leaves restore nothing to
           	  // replay.
           	  arrayString = null;
                 if (!result.isSuccess())
                 {
                     Log.d(TAG, "In-app Billing setup failed: " +
                             result);
                 } else
                 {
                     Log.d(TAG, "In-app Billing is set up OK");
          		       try {
						arrayString =  mHelper.getAllPurchases().toString();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
          		       
          		       Log.d("Purchases: ", "" + arrayString);
                 }
             }
         });  
    	
	
	}


	void restore(){
        try {
            JSONArray jsonarray;
            // Skips both a null cache and an empty JSON array.
            if (arrayString != null && !arrayString.equals("[]")) {
                jsonarray = new JSONArray(arrayString);
                for (int i = 0; i < jsonarray.length(); ++i) {
                    JSONObject jsonobject = jsonarray.getJSONObject(i);
                    String prodid = jsonobject.getString("productId");

                    Log.e("To be restored:", " PRODUCT ID's " + prodid);
                    
                    // Only SKU_FULL is granted again, as GameLib.Buy(0); other product ids are
                    // only logged.
                    if(prodid.equals(SKU_FULL))
                	GameLib.Buy(0);
                }
               
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
	}
	
    protected void onResume() {

    }

	
	/**
	 * When purchase is null, sku stays empty, so a successful result with no purchase matches no
	 * branch and reports nothing. Every failure reports GameLib.Buy(-1).
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener 
    = new IabHelper.OnIabPurchaseFinishedListener() {
public void onIabPurchaseFinished(IabResult result, 
                          Purchase purchase) 
{
	  String sku = "";
	  if(purchase != null)
	  {
		  sku = purchase.getSku();
		  Log.i(TAG, sku);
		  
	  }
	  if (result.isFailure()) {
		  
			  Log.i(TAG, "Buy Error");
		  
			
			    Log.i(TAG, "Error purchasing: " + result+ ", responce = "+result.getResponse());
			    // 7: item already owned, consume it so it can be bought again
			    if(result.getResponse() == 7){
			    	Log.i(TAG, "Buy Error consumeItem");
			    	skuConsume = SKU_buy;
			    	
			    	gameActivity.runOnUiThread(new Runnable() {
	                    public void run() {
	                    
			    	consumeItem();

	                    }
	                });
			    	
			    }
			    GameLib.Buy(-1);
	 }      
	  else if (sku.equals(SKU_GOLD1)) {

		   skuConsume = SKU_GOLD1;
			
		    	Log.i(TAG, "Buy SKU_GOLD1 Complite");
		    	
			    // consumeItem is posted to the UI thread and GameLib.Buy runs at once, without
			    // waiting for the consume to finish.
			    gameActivity.runOnUiThread(new Runnable() {
                    public void run() {
                    
		    	consumeItem();

                    }
                });
			    GameLib.Buy(1);

			    }
	  else if (sku.equals(SKU_GOLD2)) {
		  skuConsume = SKU_GOLD2;
		    	
		    	Log.i(TAG, "Buy SKU_GOLD2 Complite");
        gameActivity.runOnUiThread(new Runnable() {
                    public void run() {
                    
			    	consumeItem();

                    }
                });

			    GameLib.Buy(2);

		  
		    }
	  else if (sku.equals(SKU_GOLD3)) {
		  skuConsume = SKU_GOLD3;
			  
			  Log.i(TAG, "Buy SKU_GOLD3 Complite");
			  gameActivity.runOnUiThread(new Runnable() {
                    public void run() {
                    
		    	consumeItem();

                    }
                });

			    GameLib.Buy(3);

		    }
	  else if (sku.equals(SKU_FULL)) {
		  Log.i(TAG, "Buy SKU_FULL Complite");
		  GameLib.Buy(0);
	  }
	  
}
};

    
	
	/**
	 * Forwards every activity result to the helper and returns the helper's boolean unchanged.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * Index 0 is the full item and indexes 1 to 3 are the gold packs. Any other index returns
	 * without launching a purchase. For example, sendBuy(1) launches SKU_GOLD1 with request code
	 * 10001.
	 */
	public void sendBuy(int index) {
		
		String payload = "token";
		String SKU = null;
		// Cleared before the switch, so an invalid index leaves no stale product behind.
		SKU_buy = null;
		int RC_REQUEST = 0;
		
		switch(index){
		case 0:
			    RC_REQUEST = RC_REQUEST_FULL;
			    SKU = SKU_FULL;
			break;
		case 1:
				RC_REQUEST = RC_REQUEST_GOLD1;
			    SKU = SKU_GOLD1;
			break;
		case 2:
				RC_REQUEST = RC_REQUEST_GOLD2;
			    SKU = SKU_GOLD2;
			break;
		case 3:
			RC_REQUEST = RC_REQUEST_GOLD3;
		    SKU = SKU_GOLD3;
			break;
		default:
			return;
		}
   	
        // If setup has not run, mHelper is null and the call does nothing.
        if(mHelper != null){
			try {
				SKU_buy = SKU;
				mHelper.launchPurchaseFlow(gameActivity, SKU, RC_REQUEST, mPurchaseFinishedListener, payload);
			}
			catch (IllegalStateException e) {
			    // An IllegalStateException from the launch shows a retry toast on the UI thread,
			    // then calls flagEndAsync, as the consume failures also do.
			    gameActivity.runOnUiThread(new Runnable(){
			        @Override
			        public void run() {
			            Toast.makeText(gameActivity.getBaseContext(), "Please retry in a few seconds.", Toast.LENGTH_SHORT).show();
			        }
			    });
			    mHelper.flagEndAsync();
			}
		}
	}
		
	/**
	 * Only starts an inventory query. The actual consume happens in mReceivedInventoryListener,
	 * which reads skuConsume, so skuConsume must be set before this call.
	 */
	public void consumeItem(){

		Log.i(TAG, "Run consumeItem");
		mHelper.queryInventoryAsync(mReceivedInventoryListener);
		
	}
	
	// Listener called when the inventory query finishes; consumes the pending gold item
    String skuConsume = null;
    /**
     * Consumes the owned purchase whose SKU equals skuConsume, for the three gold SKUs only. Any
     * other value, such as SKU_FULL, consumes nothing.
     */
    IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener
       = new IabHelper.QueryInventoryFinishedListener() {
       public void onQueryInventoryFinished(IabResult result, 
             Inventory inventory) {
           Log.i(TAG, "End consumeItem");
       if (result.isFailure()) {
		   Log.i(TAG, "Error consumeItem");
			    Log.i(TAG, "Error consumeItem: " + result+ ", responce = "+result.getResponse() + "skuConsume:" + skuConsume);
       } 
       else {
    	   
    	   Log.i(TAG, "Ok consumeItem");
    	   Log.i(TAG, "consumeItem " + skuConsume);
    	   if(skuConsume.equals(SKU_GOLD1)){
    		   Log.i(TAG, "consumeItem SKU_GOLD1");
    		   try{
    		   mHelper.consumeAsync(inventory.getPurchase(SKU_GOLD1),mConsumeFinishedListener);
    		   }
    		   catch(Exception e){
    			   Log.i(TAG, "!!!!-1 consumeItem begin");
    			   mHelper.flagEndAsync();
    			   Log.i(TAG, "!!!!-1 consumeItem end");
    		   }
    	   }
    	   else if(skuConsume.equals(SKU_GOLD2)){
    		   Log.i(TAG, "consumeItem SKU_GOLD2");
    		   try{
    		   mHelper.consumeAsync(inventory.getPurchase(SKU_GOLD2),mConsumeFinishedListener);
    		   }
    		   catch(Exception e){
    			   Log.i(TAG, "!!!!-2 consumeItem begin");
    			   mHelper.flagEndAsync();
    			   Log.i(TAG, "!!!!-2 consumeItem end");
    		   }

    		   }
    	   else if(skuConsume.equals(SKU_GOLD3)){
    		   Log.i(TAG, "consumeItem SKU_GOLD3");
    		   try{
    		   mHelper.consumeAsync(inventory.getPurchase(SKU_GOLD3),mConsumeFinishedListener);
    		   }
    		   catch(Exception e){
    			   Log.i(TAG, "!!!!-3 consumeItem begin");
    			   mHelper.flagEndAsync();
    			   Log.i(TAG, "!!!!-3 consumeItem end");
    		   }

    		   }
       }
       // Cleared after every outcome, success or failure, so a later query cannot reuse the
       // previous product.
       skuConsume = null;
    }
    };
    
    
    /**
     * On success this only logs and changes no state.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
            new IabHelper.OnConsumeFinishedListener() {
                public void onConsumeFinished(Purchase purchase, 
                          IabResult result) 
                {
                  if (result.isSuccess()) {
                    Log.i(TAG, "clickButton.setEnabled(true);");
                  }
              }
          };
		@Override
		public void showAD(int index) {
			
		}

		/**
		 * The index is ignored; restore replays whatever was cached at setup.
		 */
		@Override
		public void restorePurchase(int index) {
			restore();
		}
}
