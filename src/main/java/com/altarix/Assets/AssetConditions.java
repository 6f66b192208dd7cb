/*
 * Builds a fixed list of five asset conditions, coded "1" for Excellent through "5" for
 * Unsatisfactory.
 */
package com.altarix.Assets;

import java.util.ArrayList;

public class AssetConditions {

	public ArrayList<Condition> getConditions(){
		ArrayList<Condition> list = new ArrayList<Condition>();
		list.add(new Condition("1","Excellent"));
		list.add(new Condition("2","Good"));
		list.add(new Condition("3","Satisfactory"));
		list.add(new Condition("4","Poor"));
		list.add(new Condition("5","Unsatisfactory"));
		return list;
	}


}
