package com.daldavel.angryshooter2;

import android.graphics.Bitmap;

//This class is used to use to make a bitmap with ID.
class BmpWrap{
	public 	int id;//bitmap resource id
	public 	Bitmap bmp;//bitmap
	/**
	 * Only the id is set here; bmp stays null until a caller assigns it.
	 */
	BmpWrap(int id)
	{
		this.id = id;
	}
}
