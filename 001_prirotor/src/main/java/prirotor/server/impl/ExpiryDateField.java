/*
 * Edits an expiry day with a date picker and a "Never expire" checkbox. Checking the box disables
 * the picker. "Never" is represented by the maximum date from Iso8601Dates, and getDate and
 * setDate translate between that value and the two controls.
 */
package prirotor.server.impl;

import com.vaadin.data.Property;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.DateField;
import com.vaadin.ui.InlineDateField;
import com.vaadin.ui.VerticalLayout;

import java.util.Calendar;
import java.util.Date;

public final class ExpiryDateField extends VerticalLayout {
	private final DateField dateField ;
	private final CheckBox neverExpireBox ;
	
	
	
	/**
	 * The enabled argument becomes the initial checkbox state; because the listener is attached
	 * before setValue, passing true also disables the inline picker.
	 */
	public ExpiryDateField(boolean enabled) {
		this.dateField = new InlineDateField() ;
		this.dateField.setResolution(DateField.RESOLUTION_DAY) ;
		this.neverExpireBox = this.createNeverExpireBox() ;
		this.addComponent(this.dateField) ;
		this.addComponent(this.neverExpireBox) ;
		this.neverExpireBox.setValue(enabled) ;
	}
	
	
	
	public ExpiryDateField(boolean inline, boolean flag) {
		this.setSizeFull() ;
		// A popup DateField stretched to full width, unlike the inline picker of the other
		// constructor.
		this.dateField = new DateField() ;
		this.dateField.setResolution(DateField.RESOLUTION_DAY) ;
		this.dateField.setWidth("100%") ;
		this.neverExpireBox = this.createNeverExpireBox() ;
		this.neverExpireBox.setValue(false) ;
		this.addComponent(this.dateField) ;
		this.addComponent(this.neverExpireBox) ;
	}
	
	
	
	private CheckBox createNeverExpireBox() {
		CheckBox box = new CheckBox("Never expire") ;
		// Immediate mode sends each click to the server at once, keeping the picker's enabled
		// state in step with the box.
		box.setImmediate(true) ;
		box.addListener(new Property.ValueChangeListener() { public void valueChange(Property.ValueChangeEvent event) {
			boolean indefinite = (Boolean)event.getProperty().getValue() ;
			dateField.setEnabled(!indefinite) ;
		}}) ;
		return box ;
	}
	
	
	
	public final Date getDate() {
		boolean never = this.neverExpireBox.booleanValue() ;
		Date date = (Date)this.dateField.getValue() ;
		// An empty picker also counts as never expiring, so getDate never returns null.
		if (never || date == null) {
			date = Iso8601Dates.maxDate() ;
		}
		return date ;
	}
	
	
	
	public final void setDate(Date date) {
		// A date at or beyond the maximum only ticks the box; the picker keeps whatever date it
		// had before.
		if (Iso8601Dates.isAtOrAfterMaxDate(date)) {
			this.neverExpireBox.setValue(true) ;
			return ;
		}
		this.neverExpireBox.setValue(false) ;
		this.dateField.setValue(date) ;
	}


	
	public static String formatDate(Date vexpiry) {
		if (Iso8601Dates.isAtOrAfterMaxDate(vexpiry)) {
			return "Never expires" ;
		}
		Calendar cal = Calendar.getInstance() ;
		cal.setTime(vexpiry) ;
		// Calendar.MONTH is zero-based, so March yields 2, becomes 3 and pads to "03"; the default
		// time zone decides which day is shown.
		return Integer.toString(cal.get(Calendar.YEAR)) + "-" + pad2(cal.get(Calendar.MONTH) + 1) + "-" + pad2(cal.get(Calendar.DAY_OF_MONTH)) ;
	}


	
	private static String pad2(int i) {
		if (i < 10) {
			return "0" + i ;
		}
		else {
			return Integer.toString(i) ;
		}
	}


	
	public final void setReadOnly(boolean readOnly) {
		super.setReadOnly(readOnly) ;
		this.dateField.setReadOnly(readOnly) ;
		this.neverExpireBox.setReadOnly(readOnly) ;
	}
}
