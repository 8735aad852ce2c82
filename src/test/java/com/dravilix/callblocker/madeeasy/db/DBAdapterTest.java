/*
 * Checks DBAdapter's number matching under each match criterion, and name matching for contact
 * entries, on a fresh database.
 */
package com.dravilix.callblocker.madeeasy.db;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The block-list rules that the incoming-call checks rest on. */
@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {

	@Test
	public void numbersMatchUnderTheirEntrysCriterionAndContactsByName() {
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
		db.addContact("", "5551234", "", "", "", "0", "Exactly Same");
		db.addContact("", "900", "", "", "", "0", "Starts With");
		db.addContact("", "777", "", "", "", "0", "Ends With");
		// A contact entry has a null criterion, so isTargetNumber falls to an exact comparison
		// with "Ann"; the entry is matched only through isTarget.
		db.addContact("7", "Ann", "", "", "", "0", null);

		assertTrue(db.isTargetNumber("5551234"));
		assertFalse(db.isTargetNumber("55512345"));
		assertTrue(db.isTargetNumber("9001111"));
		// Starts With compares a prefix: the first three characters of 1900 are 190, not 900.
		assertFalse(db.isTargetNumber("1900"));
		assertTrue(db.isTargetNumber("1234777"));
		// Ends With compares a suffix: the last three characters of 7771 are 771, not 777.
		assertFalse(db.isTargetNumber("7771"));
		assertFalse(db.isTargetNumber(null));

		assertTrue(db.isTarget("Ann"));
		assertFalse(db.isTarget("Bob"));
		db.close();
	}
}
