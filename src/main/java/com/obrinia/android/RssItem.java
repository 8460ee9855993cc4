/*
 * RssItem holds one feed entry's top title, title, link, publication text and parsed date.
 * setPubDate stores the text and parses it into date at once, while setFeedDate stores the text
 * only and leaves date as it was.
 */
package com.obrinia.android;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RssItem {
	private String topTitle = "";
	private String title = "";
	private String link = "";
	private String pubDate = "";
	private Date date = null;

	public RssItem(){

	}

	public String getTopTitle() { return topTitle; }
	public String getTitle(){ return title; }
	public String getLink(){ return link; }
	public String getPubDate(){ return pubDate; }
	public Date getDate(){ return date; }
	/**
	 * Cuts the text at the first "+" after index 0 and turns every "T" into a space, so
	 * "yyyy-MM-ddTHH:mm:ss+zone" becomes "yyyy-MM-dd HH:mm:ss".
	 */
	public String getDisplayDate(){
		String date = pubDate;	
		int pos = date.indexOf("+");
		if(pos > 0)
			date = date.substring(0, pos);
		
		return date.replaceAll("T", " ");
	}
	public void setTopTitle(String topTitle) {
		this.topTitle = topTitle;
	}
	public void setTitle(String title) {
		this.title = CommonParam.getInstance().ReplaceSensitiveWord(title);
	}
	public void setLink(String link) {
		this.link = link;
	}
	public void setPubDate(String pubDate) {
		this.pubDate = pubDate;
		setDate();
	}
	public void setFeedDate(String pubDate){
		this.pubDate = pubDate;
	}
	/**
	 * If both patterns fail, date keeps its previous value and only a stack trace is printed.
	 */
	public void setDate(){
		try {
			date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(getDisplayDate());
		} catch (ParseException e) {
			// fall back to a date without seconds and normalise pubDate to the full format
			try {
				date = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(getDisplayDate());
				// The re-formatted text carries seconds of 00, so it matches the full pattern.
				pubDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
		}
	}
	/**
	 * Parses the given text directly, without the "+" and "T" cleanup, and never changes pubDate.
	 */
	public void setDate(String pub_date){
		try {
			date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(pub_date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
}
