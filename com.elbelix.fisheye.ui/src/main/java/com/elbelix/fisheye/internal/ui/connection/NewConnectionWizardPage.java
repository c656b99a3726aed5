package com.elbelix.fisheye.internal.ui.connection;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Collects a connection name and URL. The page stays incomplete until both pass validate().
 */
public class NewConnectionWizardPage extends WizardPage {

    private Text name;
    private Text location;

    public NewConnectionWizardPage() {
        super("NewConnection", "New FishEye Connection", null);
        setDescription("Enter connection details of the FishEye server");
    }

    @Override
    public void createControl(Composite parent) {

        // listen for when the text changes so we can validate
        ModifyListener validateListener = new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                validate();
            }
        };

        Composite composite = new Composite(parent, SWT.NONE);
        // Two columns, so each row holds a label followed by its text field.
        GridLayoutFactory.swtDefaults().numColumns(2).margins(0, 0).applyTo(composite);

        // prepare a grid data with grabbing
        GridDataFactory grabbingGridDataFactory = GridDataFactory.fillDefaults().grab(true, false);

        // setup the fields
        Label lblName = new Label(composite, SWT.NONE);
        lblName.setText("Name:");
        name = new Text(composite, SWT.SINGLE | SWT.BORDER);
        name.addModifyListener(validateListener);

        Label lblLocation = new Label(composite, SWT.NONE);
        lblLocation.setText("URL:");
        location = new Text(composite, SWT.SINGLE | SWT.BORDER);
        location.addModifyListener(validateListener);

        // add grid data
        grabbingGridDataFactory.applyTo(name);
        // Only the text fields take extra width. The labels keep their default layout data.
        grabbingGridDataFactory.applyTo(location);

        // the page is not complete initially
        setPageComplete(false);

        // set the root control
        setControl(composite);
    }

    /**
     * Check the completeness and correctness of the page.
     */
    private void validate() {

        // Reset first, so every early return below leaves the page incomplete.
        setPageComplete(false);

        // name must not be empty
        if (name.getText().length() == 0) {
            // Only the length is checked, so a name made only of spaces passes.
            setErrorMessage("Name must be supplied");
            return;
        }

        // url must not be empty
        if (location.getText().length() == 0) {
            setErrorMessage("URL must be supplied");
            return;
        }

        // url must be a valid url
        try {
            // Only java.net.URL parsing is checked and the server is not contacted. Text without a
            // protocol, such as "abc", fails here.
            new URL(location.getText());
        } catch (MalformedURLException e) {
            setErrorMessage("Invalid URL");
            return;
        }

        setPageComplete(true);
        // The error is cleared only once every check has passed.
        setErrorMessage(null);
    }

    /**
     * Returns the name of the connection.
     */
    public String getConnectionName() {
        return name.getText();
    }

    /**
     * Returns the URL of the connection.
     */
    public String getConnectionUrl() {

        return location.getText();
    }

}
