/*
 * A Robolectric shadow for PrintManager: print() keeps each job name and document adapter in
 * static lists and returns no PrintJob. Because the lists are static, entries stay across tests
 * until someone clears them.
 */
package org.cocos2dx.beldabex;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Records the jobs handed to the print service, which Robolectric doesn't have.
 */
@Implements(PrintManager.class)
public class PrintRecorder {
    public static final List<String> jobNames = new ArrayList<>();
    public static final List<PrintDocumentAdapter> documents = new ArrayList<>();

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        jobNames.add(printJobName);
        documents.add(documentAdapter);
        return null;
    }
}
