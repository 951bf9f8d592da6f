package dalsato;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.FileReader;
import java.util.ArrayList;

import javax.swing.ActionMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.jdesktop.application.Action;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.SingleFrameApplication;

import weka.classifiers.Evaluation;
import weka.classifiers.functions.SMOreg;
import weka.core.Instances;

/**
 * The main window. It asks for the target and decoy CSV exports and the q-value threshold, and
 * its Run action re-scores the target peptides by their SVR-predicted retention time.
 */
public class DalsatoView extends FrameView {
    protected JTextField m_TargetField = new JTextField(30);
    protected JTextField m_DecoyField = new JTextField(30);
    protected JTextField m_QThreshField = new JTextField("0.01", 30);
    protected JTextArea m_ResultArea = new JTextArea(5, 50);

    public DalsatoView(SingleFrameApplication app) {
        super(app);
        // The keys passed to actionMap.get are the @Action method names, so renaming browseTarget,
        // browseDecoy or run means changing its key here too.
        ActionMap actionMap = getContext().getActionMap(DalsatoView.class, this);
        JPanel form = new JPanel(new GridBagLayout());
        addRow(form, 0, "Target CSV:", m_TargetField, new JButton(actionMap.get("browseTarget")));
        addRow(form, 1, "Decoy CSV:", m_DecoyField, new JButton(actionMap.get("browseDecoy")));
        addRow(form, 2, "q-value threshold:", m_QThreshField, new JButton(actionMap.get("run")));
        m_ResultArea.setEditable(false);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(form, BorderLayout.NORTH);
        panel.add(new JScrollPane(m_ResultArea), BorderLayout.CENTER);
        setComponent(panel);
    }

    /**
     * One constraints object serves all three cells, and gridx stays RELATIVE, so each add goes
     * one column to the right. The label is added before fill and weightx are set, so only the
     * field takes the spare width.
     */
    private static void addRow(JPanel form, int row, String label, JComponent field, JComponent button) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row;
        c.anchor = GridBagConstraints.WEST;
        form.add(new JLabel(label), c);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        form.add(field, c);
        c.weightx = 0.0;
        form.add(button, c);
    }

    @Action
    public void browseTarget() {
        browse(m_TargetField);
    }

    @Action
    public void browseDecoy() {
        browse(m_DecoyField);
    }

    private void browse(JTextField field) {
        // The chooser starts in the working directory. On cancel the field keeps its text.
        JFileChooser chooser = new JFileChooser(".");
        if (chooser.showOpenDialog(DalsatoApp.getApplication().getMainFrame()) == JFileChooser.APPROVE_OPTION)
            field.setText(chooser.getSelectedFile().getPath());
    }

    /**
     * Runs the re-scoring on the fields' values; an exception is shown in the result area, and the
     * window stays open for another try.
     */
    @Action
    public void run() {
        try {
            // A threshold that is not a number throws NumberFormatException here, and the catch
            // shows it like any other error.
            m_ResultArea.setText(rescore(m_TargetField.getText(), m_DecoyField.getText(),
                    Double.valueOf(m_QThreshField.getText())));
        } catch (Exception e) {
            m_ResultArea.setText("Error: " + e);
        }
    }

    /**
     * Trains the SVR on the confident, unique target peptides, predicts the retention time of every
     * target and decoy peptide and writes the targets within qThresh. The intermediate files are
     * written beside the target CSV.
     * @return the correlation coefficient on the test ARFF and the path of the hit file, as text
     */
    public static String rescore(String targetCsv, String decoyCsv, Double qThresh) throws Exception {
        // Only a trailing lowercase ".csv" is cut, so "/data/run.csv" gives
        // "/data/run_filtered.csv". Without that suffix the new names are appended to the whole
        // path.
        String base = targetCsv.replaceFirst("\\.csv$", "");
        Parser.filterLowScore(targetCsv, base + "_filtered.csv");
        // sort reads what filterLowScore wrote. The training data therefore holds only rows whose
        // score reaches the identity threshold, one row per sequence.
        Parser.sort(base + "_filtered.csv", base + "_sorted.csv");
        Parser parser = new Parser();
        parser.setCsvFile(base + "_sorted.csv");
        parser.setTrainArff(base + "_train.arff");
        parser.setTestArff(base + "_test.arff");
        parser.convertToArff();

        // The class is the last attribute, the retention time
        Instances train = readArff(parser.getTrainArff());
        SMOreg model = new SMOreg();
        model.buildClassifier(train);
        // The evaluation takes its header from the training set, so the test ARFF must have the
        // same attributes in the same order.
        Evaluation eval = new Evaluation(train);
        eval.evaluateModel(model, readArff(parser.getTestArff()));

        qvalue q = new qvalue();
        // qvalue reads the unfiltered target CSV, and the target predictions come from that same
        // file in file order. The nth prediction therefore belongs to the nth data row.
        q.setCsv10Percent(targetCsv);
        q.setTargetSvrPred(predict(model, targetCsv, base + "_target.arff"));
        q.setDecoySvrPred(predict(model, decoyCsv, base + "_decoy.arff"));
        q.setQThresh(qThresh);
        String hitFile = q.CalculateQ();
        return "Correlation coefficient on the test ARFF: " + eval.correlationCoefficient()
                + "\nHits written to: " + hitFile;
    }

    /**
     * One SvrPredict per row of the csv file, in file order
     */
    private static ArrayList<SvrPredict> predict(SMOreg model, String csv, String arff) throws Exception {
        AppParser parser = new AppParser();
        parser.setCsvFile(csv);
        parser.setArffFile(arff);
        parser.convertToArff();
        Instances data = readArff(parser.getArffFile());
        ArrayList<SvrPredict> list = new ArrayList<SvrPredict>();
        for (int i = 0; i < data.numInstances(); i++) {
            SvrPredict pred = new SvrPredict();
            pred.setPredicted(model.classifyInstance(data.instance(i)));
            // Error is predicted less observed, and its sign is kept.
            pred.setError(pred.getPredicted() - data.instance(i).classValue());
            list.add(pred);
        }
        return list;
    }

    static Instances readArff(String arff) throws Exception {
        // try-with-resources closes the reader even when parsing throws.
        try (FileReader reader = new FileReader(arff)) {
            Instances data = new Instances(reader);
            // Parser and AppParser must write the retention time as the last attribute, since it
            // is taken as the class.
            data.setClassIndex(data.numAttributes() - 1);
            return data;
        }
    }
}
