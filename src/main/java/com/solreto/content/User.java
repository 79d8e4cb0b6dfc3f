package com.solreto.content;

/**
 * Holds a user's login and email, both set through setters.
 */
public class User {

	private String login;
	private String email;

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
