/*
 * Command handler that opens the new-connection wizard in a dialog over the active shell;
 * dialog.open blocks until the dialog closes, and the handler then returns null.
 */
package com.elbelix.fisheye.internal.ui.connection;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

public class NewConnectionHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {

        // Throws ExecutionException when the event has no active shell, so no dialog opens.
        Shell shell = HandlerUtil.getActiveShellChecked(event);

        WizardDialog dialog = new WizardDialog(shell, new NewConnectionWizard());
        dialog.open();

        return null;
    }
}
