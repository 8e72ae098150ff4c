/*
 * Callbacks that report whether a registration or a rating reached the server.
 */
package com.renvolia.conference.base.listener;

public interface SendToServerListener {
	
	public void registrationReceived();
	
	public void registrationNotSent();
	
	public void ratingReceived();

	public void ratingNotSent();
}
