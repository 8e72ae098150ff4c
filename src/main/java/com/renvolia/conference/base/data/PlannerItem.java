/*
 * Holds one planner entry: an id that starts empty and two flags that start false, all three set
 * at once by setPlanner.
 */
package com.renvolia.conference.base.data;

public class PlannerItem{

	public String id = "";
	public boolean programmeRated = false;
	public boolean addBeforeFinish = false;
	
	public void setPlanner(String id,boolean programmeRated,boolean addBeforeFinish){
		
		this.id = id;
		this.programmeRated = programmeRated;
		this.addBeforeFinish = addBeforeFinish;
		
	}
}
