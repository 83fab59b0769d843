package de.soldetia.code.stammbaum.ui.comp;

import de.soldetia.code.stammbaum.ui.StammbaumFrame;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Dialog für Ladefortschritt
 */
public class ProgressDialog extends JDialog implements PropertyChangeListener {
	/**
	 * Modal singleton progress dialog; the task runs on a SwingWorker while the dialog blocks
	 * input.
	 */
	private static final long serialVersionUID = 1L;
	
	// diese Klasse läuft im Hintergrund und informiert über den Ladefortschritt
	class ProgressWorker extends SwingWorker<Void, Void> {
		@Override
		protected final Void doInBackground() throws Exception {
			// Runs off the event thread; the task reports through setProgress.
			task.run();
			return null;
		}
		
		private void setProgressInternal(int progress) {
			// wegen Zugriffsrechten hierdurch nur innere Klasse in der Lage ist, setProgress() aufzurufen
			setProgress(progress);
		}
	}
	
	// diese Klasse wird vom aufrufenden Code benötigt
	public abstract class ProgressTask implements Runnable {
		protected void setProgress(int progress, String label) {
			ProgressDialog.this.setProgress(progress, label);
		}
		
		protected void setProgress(int progress) {
			ProgressDialog.this.setProgress(progress);
		}
	}
	
	private static ProgressDialog theInstance = null;
	private JProgressBar progressBar;
	private JLabel lblLabel;
	private ProgressWorker worker;
	private ProgressTask task;
	private String label;
	
	private ProgressDialog(JFrame parent) {
		super(parent);
		setModal(true);
		// The user cannot close the dialog; it closes itself when progress reaches 100.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setSize(320, 100);
		
		progressBar = new JProgressBar(0, 100);
		progressBar.setStringPainted(true);
		progressBar.setValue(0);
		add(progressBar);
		
		label = null;
		lblLabel = new JLabel("", JLabel.CENTER);
		add(lblLabel, BorderLayout.SOUTH);
		
		// Mauszeiger auf Warten stellen
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
		// Dialog mittig zum Hauptfenster platzieren
		setLocationRelativeTo(parent);
		
		// Daten
		task = null;
		// A SwingWorker runs only once, so each instance serves a single open call.
		worker = new ProgressWorker();
		worker.addPropertyChangeListener(this);
	}
	
	public static ProgressDialog getInstance() {
		if (theInstance == null) {
			theInstance = new ProgressDialog(StammbaumFrame.getInstance());
		}
		
		return theInstance;
	}
	
	public void open(String title, ProgressTask task) {
		// Titel setzen
		setTitle(title);
		
		// Task zuweisen
		this.task = task;
		
		// Ladevorgang starten
		worker.execute();
		
		// Dialog anzeigen
		setVisible(true);
	}
	
	/**
	 * Method executed whenever the value of a property changes
	 * 
	 * @param	evt: the property changed event
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {		
		// Reference comparison works because property names are string literals and therefore
		// interned.
		if ("progress" == evt.getPropertyName()) {
			int progress = (Integer) evt.getNewValue();
			progressBar.setValue(progress);
			
			// The task must report exactly 100 at the end, or the dialog never closes.
			if (progress == 100) {
				// Dialog schließen, sobald Ladevorgang abgeschlossen ist
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						// einen Moment warten
						try {
							Thread.sleep(100);
						}
						catch (InterruptedException e) {
							// Uninteressant
						}
						
						setCursor(null);
						// Clearing the instance makes the next getInstance build a fresh dialog
						// and worker.
						theInstance = null;
						dispose();
					}
				});
			}
		}
		else if ("label" == evt.getPropertyName()) {
			label = (String) evt.getNewValue();
			lblLabel.setText(label);
		}
	}
	
	public void setProgress(int progress) {
		// Keeps the last label when only progress changes.
		setProgress(progress, label);
	}
	
	public void setProgress(int progress, String label) {
		// The label goes through the worker so propertyChange updates the text; equal old and new
		// values fire no event.
		worker.firePropertyChange("label", this.label, label);
		worker.setProgressInternal(progress);
	}
}
