/*
 * Shows a popup, centered in the anchor's window, where the player types an account ID. The view
 * is inflated once in the constructor and reused. show() attaches the listeners: the input button
 * passes the typed text to LodActivity.pushCreateAccountRequest with type 1 and closes the popup,
 * and the cancel button only closes it.
 */
package com.evvorix.game;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

public class CreateAccountPop extends PopView{
	private final View root;
    private final Context context;
    private final LayoutInflater inflater;
    private ViewGroup mTrack;
    private LodActivity mActivity;
    
    public CreateAccountPop(View anchor, LodActivity activity){
    	super(anchor);
    	
    	this.context = anchor.getContext();
    	this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// Inflated with no parent, so the root gets no layout params here; show() sets
    	// WRAP_CONTENT params before displaying it.
    	root = inflater.inflate(R.layout.popview, null);
    	this.setContentView(root);
    	
    	mActivity = activity;
    }
    
    public void show() {
    	preShow();
    	int[] location = new int[2];

    	anchor.getLocationOnScreen(location);
    	ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    	root.setLayoutParams(params);
    	root.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    	// The anchor only supplies the window; Gravity.CENTER with zero offsets places the popup
    	// in the middle of that window.
    	window.showAtLocation(this.anchor, Gravity.CENTER, 0, 0);
    	
    	// Listeners are set on every show, and setOnClickListener replaces the previous one, so
    	// repeated calls do not stack handlers.
    	Button btnInput = (Button)root.findViewById(R.id.inputbtn);
        btnInput.setOnClickListener(
             new View.OnClickListener() {
                 public void onClick(View v) {
                	 EditText edItText= (EditText)root.findViewById(R.id.idedittext);
                	 String strID = edItText.getText().toString();
                	 
                	 mActivity.pushCreateAccountRequest(strID, 1);
                 	 dismiss();
                 }
             });
        
        Button btCancel = (Button)root.findViewById(R.id.cancelbtn);
        btCancel.setOnClickListener(
             new View.OnClickListener() {
                 public void onClick(View v) {
                 	dismiss();
                 }
             });
    }
}
