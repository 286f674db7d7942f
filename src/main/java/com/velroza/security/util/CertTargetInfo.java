/*
 * Holds the subject name fields and validity length in days for a certificate. Every text field
 * starts as an empty string and expireDay starts at 365.
 */
package com.velroza.security.util;

public class CertTargetInfo {
	private String commonName = "";
	private String country = "";
	private String organization = "";
	private String organizationUnit = "";
	private String location = "";
	private String state = "";
	private String email = "";
	private int expireDay=365;

	public CertTargetInfo() {

	}

	public void setCountry(String country) {
		// A null argument is ignored and the old value stays, so getters never return null; the
		// other text setters follow the same rule.
		if (country != null)
			this.country = country;
	}

	public String getCountry() {
		return this.country;
	}

	public void setOrganization(String oranization) {
		if (oranization != null)
			this.organization = oranization;
	}

	public String getOrganization() {
		return this.organization;
	}

	public String getCommonName() {
		return this.commonName;
	}

	public void setCommonName(String commonName) {
		if (commonName != null)
			this.commonName = commonName;
	}

	public String getOrganizationUnit() {
		return this.organizationUnit;
	}

	public void setOrganizationUnit(String oranizationUnit) {
		if (oranizationUnit != null)
			this.organizationUnit = oranizationUnit;
	}

	public String getLocation() {
		return this.location;
	}

	public void setLocation(String location) {
		if (location != null)
			this.location = location;
	}
	
	public String getState() {
		return this.state;
	}
	
	public void setState(String state) {
		if(state!=null)
			this.state=state;

	}
	
	public void setEmail(String email){
		if(email!=null)
			this.email=email;
	}
	
	public String getEmail(){
		return this.email;
	}
	
	public void setExpireDay(int expireDay){
		// No range check: zero or a negative number is stored as given.
		this.expireDay=expireDay;
	}
	
	public int getExpireDay(){
		return this.expireDay;
	}
}
