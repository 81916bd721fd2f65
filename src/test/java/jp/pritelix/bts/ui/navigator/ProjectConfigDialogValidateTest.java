/*
 * Tests each validate method of ProjectConfigDialogValidate on its own. A real ProjectConfigDialog
 * is opened once without blocking, and the validator reports into it. A separate shell holds one
 * Text and one check Button, which are reused as the input for every call. refused and accepted
 * check both the boolean result and the dialog's error message. Each test sets the shared check
 * box before use, because the tests change it.
 */
package jp.pritelix.bts.ui.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import jp.pritelix.bts.test.Bts;
import jp.pritelix.bts.ui.BtsPlugin;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The field rules of the project dialog: each check refuses with the dialog's error message and
 * clears it when the field is right.
 */
public class ProjectConfigDialogValidateTest {

	private static ProjectConfigDialog dialog;
	private static Shell shell;
	private static Text text;
	private static Button check;
	private static ProjectConfigDialogValidate validate;

	@BeforeClass
	public static void open() {
		Bts.ui(() -> {
			dialog = new ProjectConfigDialog(BtsPlugin.getInstance().getShell());
			// Without this, open would block the UI thread until the dialog closed.
			dialog.setBlockOnOpen(false);
			dialog.open();
			// The inputs live in their own shell, so the dialog's own fields never change while
			// the rules are exercised.
			shell = new Shell();
			text = new Text(shell, SWT.BORDER);
			check = new Button(shell, SWT.CHECK);
			validate = new ProjectConfigDialogValidate(dialog);
		});
	}

	@AfterClass
	public static void close() {
		Bts.ui(() -> {
			dialog.close();
			shell.dispose();
		});
	}

	@Test
	public void requiredNamesAndUnusedSsid() {
		// An SSID that a created project already uses, to test the duplicate rule.
		String ssid = "dup" + (System.nanoTime() % 1000000000L);
		Bts.newProject(ssid);
		Bts.ui(() -> {
			// A name of only spaces is refused the same way as an empty one.
			refused(validate.validateProjectName(set("  ")), "ProjectConfigDialogValidate.0");
			refused(validate.validateUserName(set("")), "ProjectConfigDialogValidate.1");
			refused(validate.validateSsid(set("")), "ProjectConfigDialogValidate.2");
			// The SSID of an existing project is refused; one extra character makes it unused and
			// accepted.
			refused(validate.validateSsid(set(ssid)), "ProjectConfigDialogValidate.3");
			accepted(validate.validateSsid(set(ssid + "x")));
		});
	}

	@Test
	public void priorityListHasNoEmptyItem() {
		Bts.ui(() -> {
			refused(validate.validatePriority(set("")), "ProjectConfigDialogValidate.4");
			// An empty item, whether between two commas or after a trailing comma, is refused.
			// Spaces around an item are allowed.
			refused(validate.validatePriority(set("High,,Low")), "ProjectConfigDialogValidate.5");
			refused(validate.validatePriority(set("High,")), "ProjectConfigDialogValidate.5");
			accepted(validate.validatePriority(set("High, Middle ,Low")));
		});
	}

	@Test
	public void checkedFieldsMustBeNumbersInRange() {
		Bts.ui(() -> {
			check.setSelection(true);
			refused(validate.validateVote(check, set("ten")), "ProjectConfigDialogValidate.6");
			refused(validate.validateUntilDeadLine(check, set("-1")), "ProjectConfigDialogValidate.7");
			// 255 is accepted and 256 refused; for the port, 65536 is refused.
			refused(validate.validateAddress(check, set("256")), "ProjectConfigDialogValidate.11");
			accepted(validate.validateAddress(check, set("255")));
			refused(validate.validatePort(check, set("65536")), "ProjectConfigDialogValidate.12");
			accepted(validate.validatePort(check, set("4344")));
			// unchecked, the field is not looked at
			check.setSelection(false);
			accepted(validate.validateVote(check, set("ten")));
			accepted(validate.validatePort(check, set("")));
		});
	}

	@Test
	public void mailFieldsRequiredOnlyWhenMailIsOn() {
		Bts.ui(() -> {
			check.setSelection(true);
			refused(validate.validateSmtp(check, set("")), "ProjectConfigDialogValidate.8");
			refused(validate.validateSender(check, set(" ")), "ProjectConfigDialogValidate.9");
			refused(validate.validateRecipient(check, set("")), "ProjectConfigDialogValidate.10");
			accepted(validate.validateRecipient(check, set("a@example.org,b@example.org")));
			check.setSelection(false);
			accepted(validate.validateSmtp(check, set("")));
		});
	}

	/**
	 * Reuses the single Text, so each call replaces the previous value.
	 */
	private static Text set(String value) {
		text.setText(value);
		return text;
	}

	private static void refused(boolean result, String key) {
		assertFalse(result);
		// The expected message is read with the navigator package's Messages, the same keys the
		// validator uses.
		assertEquals(Messages.getString(key), dialog.getErrorMessage());
	}

	private static void accepted(boolean result) {
		assertTrue(result);
		assertNull(dialog.getErrorMessage());
	}
}
