package com.raldebex.ebookviewer.activity.paint;

import android.graphics.Bitmap;

/**
 * Class to store past operation records in array.
 *
 */
public class OperationHistoryStack {
	private Bitmap[] stack;
	private int sp;
	private final int CAPACITY = 10;//The point when history array's size become 11.
	
	public OperationHistoryStack(){
		stack = new Bitmap[CAPACITY+1];
	}
	/*
	 * The method to store past operations.
	 */
	public void push(Bitmap bitmap) {
			// Holds up to CAPACITY + 1 (11) snapshots. When full, the oldest is recycled and the
			// rest shift down one slot, so sp stays 11.
			if(sp < CAPACITY + 1){
				stack[sp++]=bitmap;
			} else {
			    stack[0].recycle(); 
		            stack[0] = null; 
			    for(int i=1; i<CAPACITY + 1; i++){
				stack[i-1] = stack[i];
			    }
			stack[sp-1] = bitmap;
			}
		}
	
	/*
	 * The method to arrange history when user has done some operation after using undo.
	 */
	public void sort() {
		// Drops the oldest snapshot only when all 11 slots are used, leaving 10.
		if(sp > 10){
		    stack[0].recycle(); 
	            stack[0] = null; 
			for(int i=1; i<CAPACITY + 1; i++){
				stack[i-1] = stack[i];
			}
			sp--; 
		}
	} 
	
	public Bitmap pop() {
		// stack의 상태를 변경해야 하므로 sp 먼저 줄이고, 줄인 sp로 Element를 얻어서 리턴한다.
		// Element를 리턴하기 전에 스택에서 지운다.
		Bitmap bit = stack[--sp];
		stack[sp] = null; 
		return bit;  
	}
	public boolean isEmpty() {
		return sp == 0;
	}
	public void clear(){
        	while(!isEmpty()){
           	    Bitmap bit = pop();
           	    if (bit != null && !bit.isRecycled()){
           	    	bit.recycle();
           	    }
           	}
	}

}
