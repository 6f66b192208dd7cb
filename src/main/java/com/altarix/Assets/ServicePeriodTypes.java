package com.altarix.Assets;

import java.util.ArrayList;

public class ServicePeriodTypes {

	public ServicePeriodTypes()
	{
	}
	
	
	/**
	 * Returns a new list on each call. The blank entry comes first, then periods from shortest to
	 * longest.
	 */
	public ArrayList<ServicePeriodType> getTypes()
	{
		ArrayList<ServicePeriodType> types = new ArrayList<ServicePeriodType>();
		
		types.add(new ServicePeriodType("")); // So the user can choose a value that has nothing set
		types.add(new ServicePeriodType("DAY"));
		types.add(new ServicePeriodType("WEEK"));
		types.add(new ServicePeriodType("MONTH"));
		types.add(new ServicePeriodType("QUARTER"));
		types.add(new ServicePeriodType("YEAR"));

		return types;
	}
	
}
