/*
 * Tests Form2 on Robolectric. One test parses the reset-password asset, renders it with
 * WhiteFieldsFormRenderer into a LayoutNode tree, and drives validation by typing into the
 * rendered EditText. The other parses inline XML that leaves out optional attributes and checks
 * that it still builds and validates. The assertions show that validate() reads whatever text the
 * rendered input currently holds.
 */
package app.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.elbetec.praxis_app.ui.formrenderer.WhiteFieldsFormRenderer;

import app.form.layout.LayoutNode;
import app.form.layout.LayoutTestRunner;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.file.FileUtils;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The XML form of the password-reset screen, loaded and rendered as PasswordResetActivity does. */
@RunWith(LayoutTestRunner.class)
public class Form2Test {

    /**
     * Depth-first, in child order: returns the first EditText under the view, or null if there is
     * none. The test relies on the email input being the first one rendered.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void resetPasswordFormReadsItsFieldsAndValidatesTheEmail() {
        Context context = RuntimeEnvironment.getApplication();
        Form2 frm = new Form2(FileUtils.readAsset(context, "forms/reset_password.xml"));
        LayoutNode root = new LayoutNode(context);
        frm.renderer = new WhiteFieldsFormRenderer();
        frm.renderer.setRootView(root);
        List<LayoutNode> rows = frm.renderer.renderForm(frm, context);
        root.appendChild(rows);

        assertEquals("reset_password", frm.name);
        // There are two fields, yet getValues() holds only email, so the second field contributes
        // no value.
        assertEquals(2, frm.getFields().size());
        assertEquals(Collections.singletonMap("email", ""), frm.getValues());
        Field2 email = frm.findField("email");

        // Validation runs on the untouched form, whose email is "".
        frm.validate();
        assertFalse(frm.isValid());
        assertEquals(Collections.singletonList(email), frm.getInvalidFields());
        // notempty stops the run: the email check adds nothing to it
        assertEquals(Collections.singletonList("is_empty"), email.errors);

        EditText input = editText(root.view);
        // Not empty but without a domain, so only the email check fails.
        input.setText("max.mustermann@");
        frm.validate();
        assertEquals(Collections.singletonList("email_invalid"), email.errors);

        // The leading space is trimmed: the stored value has none, and the form validates.
        input.setText(" max.mustermann@praxis.de");
        frm.validate();
        assertTrue(frm.isValid());
        assertEquals("max.mustermann@praxis.de", frm.getValue("email"));
    }

    /** A form from the server may leave out its name, a field's title and value, and a length's minimum. */
    @Test
    public void formWithoutNameTitleOrMinimumLength() {
        // Only "missing" has an empty value under notempty. "unset" has no value but a length
        // minimum, and "repeat" compares against "unset"; neither is reported invalid.
        Form2 frm = new Form2("<form usingtranslations=\"true\">"
                + "<field type=\"string\" name=\"short\" value=\"abc\"><validator type=\"length\" max=\"10\"/></field>"
                + "<field type=\"string\" name=\"missing\" value=\"\"><validator type=\"notempty\"/></field>"
                + "<field type=\"string\" name=\"unset\"><validator type=\"length\" min=\"2\"/></field>"
                + "<field type=\"string\" name=\"repeat\" value=\"x\"><validator type=\"equalTo\" field=\"unset\"/></field>"
                + "<fieldset name=\"main\"/></form>");
        // A fieldset with no content is still found by its name.
        assertNotNull(frm.findFieldset("main"));

        frm.validate();
        Field2 missing = frm.findField("missing");
        assertEquals(Collections.singletonList(missing), frm.getInvalidFields());
        // Without a title, the expected message is built from the same translation key with the
        // field's name among its arguments.
        assertEquals(AppHelper.formatString("error_is_empty", "", "missing", ""), missing.getFirstNiceError());
    }
}
