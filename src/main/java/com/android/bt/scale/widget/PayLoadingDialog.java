/*
 * Modal progress dialog for a payment, with a spinning CircularBar, an optional message, an error
 * icon and a cancel button that only notifies a registered listener. show starts the bar only when
 * isShow says the dialog was hidden. dismiss stops the bar and clears isShow. showError swaps the
 * bar for the error icon while the dialog stays open.
 */
package com.android.bt.scale.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.bt.rc.R;

public class PayLoadingDialog extends Dialog {
	
	 private static   int theme= R.style.dialog;
	 private  CircularBar bar;
	 private TextView  msg;
	 private boolean isShow;
	 private ImageView image_err;
	  public PayLoadingDialog(Context context ){
		  super(context, theme);
		    // context must be set before init, which inflates the layout with it; every
		    // constructor keeps this order.
		    this.context = context;
		    init();
		    // A null message hides the text line.
		    setMessage(  null);
	  }
	  public PayLoadingDialog(Context context ,String message) {
		    super(context, theme);  
		    this.context = context;
		    init();
		   setMessage( message);
	    }
	    
	  public PayLoadingDialog(Context context ,int message) {
		    super(context, theme);  
		    this.context = context;
		    init();
		   setMessage( message);
	    }
	    
	    private Context context;
	    private void init(){
	        View v = LayoutInflater.from(context).inflate(R.layout.dialog_loading_pay, null);
	        this.setContentView(v);
	        this.setCanceledOnTouchOutside(false);
	        // Neither back nor an outside touch closes it, and the cancel button does not dismiss
	        // it either, so the listener's owner has to.
	        this.setCancelable(false);
	        bar=(CircularBar) v.findViewById(R.id.circle);
	        msg=(TextView) v.findViewById(R.id.tv_msg);
	        image_err=(ImageView) v.findViewById(R.id.image_err);
	        Button btn_cancal = (Button) v.findViewById(R.id.btn_cancal);
	        
	        btn_cancal.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(mListener != null){
						mListener.onCancal();
					}
				}
			});
	    }

	   public interface ICancalButtonClickListener{
		   public void onCancal();
	   }
	   
	   private ICancalButtonClickListener  mListener;
	   
	   public void setCancalButtonClickListener(ICancalButtonClickListener  listener){
		   mListener = listener;
	   }
	   
	   public void setMessage(String message){
		   if(message == null){
			   if(msg.getVisibility() == View.VISIBLE){
				   msg.setVisibility(View.GONE);
			   }
		   }else{
			   if(msg.getVisibility() == View.GONE){
				   msg.setVisibility(View.VISIBLE);
			   }
			   msg.setText(message);
		   }
	   }
	   
	  /**
	   * Shows the number itself as text, e.g. 5 shows "5"; it is not treated as a string resource
	   * id.
	   */
	  public void setMessage(int message){
		   if(msg.getVisibility() == View.GONE){
		 	   msg.setVisibility(View.VISIBLE);
		 	   }
		  msg.setText(String.valueOf(message));
		   }
	   public void showError(){
		   bar.stopAnimation();
		   bar.setVisibility(View.GONE);
		   image_err.setVisibility(View.VISIBLE);
	   }
	   
	   @Override
	public void show() {
		super.show();
		// The guard keeps a repeated show() on an open dialog from restarting the bar or hiding an
		// error icon set by showError.
		if(!isShow){
			isShow = true;
			bar.setVisibility(View.VISIBLE);
			image_err.setVisibility(View.GONE);
			bar.startAnimation();
		}
	   }

	   @Override
	public void dismiss() {
		super.dismiss();
		   // Clearing the flag lets the next show() bring back the bar and hide the error icon.
		   isShow = false;
		   bar.stopAnimation();
	   }
}
