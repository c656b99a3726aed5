/*
 * Single-page wizard that collects a connection name and URL. On finish it passes the page's text
 * values to the core connection manager's createConnection.
 */
package com.elbelix.fisheye.internal.ui.connection;

import com.elbelix.fisheye.core.Activator;
import com.elbelix.fisheye.core.connection.IFisheyeConnectionManager;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public class NewConnectionWizard extends Wizard implements INewWizard {

    private NewConnectionWizardPage newConnectionWizardPage;

    @Override
    public void addPages() {
        setWindowTitle("Create Fisheye Connection");
        newConnectionWizardPage = new NewConnectionWizardPage();
        // The page is kept in a field so performFinish can read its values.
        addPage(newConnectionWizardPage);
    }

    @Override
    public boolean performFinish() {

        IFisheyeConnectionManager connectionManager = Activator.getDefault().getConnectionManager();
        // Returns true whatever createConnection does, so the wizard always closes on finish.
        connectionManager.createConnection(newConnectionWizardPage.getConnectionName(), newConnectionWizardPage.getConnectionUrl());

        return true;
    }

    /**
     * The workbench and selection are ignored; the wizard needs no context.
     */
    @Override
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        // Nothing to do
    }
}
