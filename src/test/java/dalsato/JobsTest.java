/*
 * Each test exercises one stage of the re-scoring on tiny CSV exports: AppParser's conversion to
 * ARFF, Parser's train/test split, score filtering and per-sequence deduplication, qvalue's FDR
 * and q-value step, and finally the whole DalsatoView.rescore chain. csv() writes every input with
 * the same four-line preamble before the column header, so the parsers find the header on the
 * fourth line. lines() reads the outputs back for exact comparison.
 */
package dalsato;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.core.Instance;
import weka.core.Instances;

/**
 * One test a job, on small CSV exports written to a temporary folder. Rc.txt and arff_title.txt
 * are read from the working directory, the repo root.
 */
public class JobsTest {
    /**
     * Column order the test rows follow: the fifth field is the score, the sixth the identity
     * threshold, the seventh the sequence and the last the retention time.
     */
    static final String HEADER = "prot_hit_num,prot_acc,pep_query,pep_calc_mr,pep_score,pep_ident,pep_seq,RT/min";

    /**
     * The rule gives each test a fresh folder, so tests can reuse names such as t.csv without
     * clashing.
     */
    @Rule
    public TemporaryFolder m_Dir = new TemporaryFolder();

    /**
     * Output names are derived from the returned path; run.csv, for example, leads to
     * run_dalsato.csv beside it.
     */
    private String csv(String name, String... rows) throws Exception {
        File f = m_Dir.newFile(name);
        List<String> lines = new ArrayList<String>(Arrays.asList("Header", "\"Search title\",\"run\"", "", HEADER));
        lines.addAll(Arrays.asList(rows));
        Files.write(f.toPath(), lines);
        return f.getPath();
    }

    private List<String> lines(String path) throws Exception {
        return Files.readAllLines(new File(path).toPath());
    }

    @Test
    public void appParserWritesOneWekaRowPerPeptide() throws Exception {
        AppParser parser = new AppParser();
        parser.setCsvFile(csv("t.csv", "1,P1,1,300.1,40,30,AAR,12.5", "2,P2,2,200.2,10,30,GK,7.25"));
        parser.setArffFile(m_Dir.getRoot() + "/t.arff");
        parser.convertToArff();
        Instances data = DalsatoView.readArff(parser.getArffFile());
        // The values below pin the encoding for AAR: length 3 comes from its three residues, mass
        // from pep_calc_mr (300.1) and the class from RT/min (12.5). Terminal attributes for
        // residues not at that end, such as N_G and C_K for AAR, are zero.
        assertEquals(45, data.numAttributes());
        assertEquals(2, data.numInstances());
        Instance aar = data.instance(0);
        assertEquals(4.0, aar.value(data.attribute("A")), 1e-9);
        assertEquals(-0.6, aar.value(data.attribute("R")), 1e-9);
        assertEquals(0.0, aar.value(data.attribute("K")), 1e-9);
        assertEquals(2.0, aar.value(data.attribute("N_A")), 1e-9);
        assertEquals(0.0, aar.value(data.attribute("N_G")), 1e-9);
        assertEquals(-0.6, aar.value(data.attribute("C_R")), 1e-9);
        assertEquals(0.0, aar.value(data.attribute("C_K")), 1e-9);
        assertEquals(3.0, aar.value(data.attribute("length")), 1e-9);
        assertEquals(300.1, aar.value(data.attribute("mass")), 1e-9);
        assertEquals(12.5, aar.classValue(), 1e-9);
        Instance gk = data.instance(1);
        assertEquals(-0.2, gk.value(data.attribute("N_G")), 1e-9);
        assertEquals(0.0, gk.value(data.attribute("C_R")), 1e-9);
        assertEquals(-2.1, gk.value(data.attribute("C_K")), 1e-9);
        assertEquals(7.25, gk.classValue(), 1e-9);
    }

    @Test
    public void parserSplitsTheConfidentRowsWhole() throws Exception {
        Parser parser = new Parser();
        // Scores 20, 30, 40 and 50 against an identity threshold of 30; only the row scoring 20 is
        // below it, so only retention times 2.5, 3.5 and 4.5 should appear.
        parser.setCsvFile(csv("t.csv", "1,P1,1,300,20,30,AAR,1.5", "1,P1,2,300,30,30,GGK,2.5",
                "2,P2,3,300,40,30,LLR,3.5", "3,P3,4,300,50,30,WWK,4.5"));
        parser.setTrainArff(m_Dir.getRoot() + "/train.arff");
        parser.setTestArff(m_Dir.getRoot() + "/test.arff");
        parser.convertToArff();
        HashSet<Double> rts = new HashSet<Double>();
        // rts.add fails on a repeated time, so no row may land in both files. Together with the
        // equality below, train and test hold exactly the three confident rows.
        for (String f : new String[] {parser.getTrainArff(), parser.getTestArff()}) {
            Instances data = DalsatoView.readArff(f);
            for (int i = 0; i < data.numInstances(); i++)
                assertTrue(rts.add(data.instance(i).classValue()));
        }
        assertEquals(new HashSet<Double>(Arrays.asList(2.5, 3.5, 4.5)), rts);
    }

    @Test
    public void filterLowScoreKeepsRowsAtOrAboveIdent() throws Exception {
        // 29.9 falls below the threshold of 30 and is dropped; 30 is equal to it and is kept, as
        // is 31. The preamble is copied unchanged.
        String in = csv("t.csv", "1,P1,1,300,29.9,30,AAR,1.5", "1,P1,2,300,30,30,GGK,2.5", "2,P2,3,300,31,30,LLR,3.5");
        String out = m_Dir.getRoot() + "/f.csv";
        Parser.filterLowScore(in, out);
        assertEquals(Arrays.asList("Header", "\"Search title\",\"run\"", "", HEADER,
                "1,P1,2,300,30,30,GGK,2.5", "2,P2,3,300,31,30,LLR,3.5"), lines(out));
    }

    @Test
    public void sortKeepsTheBestLinePerSequence() throws Exception {
        // For AAR, score 50 beats 40 and keeps RT 2.5; for GGK, 45 beats 35 and keeps RT 3.5.
        String in = csv("t.csv", "1,P1,1,300,40,30,AAR,1.5", "1,P1,2,300,50,30,AAR,2.5",
                "2,P2,3,300,45,30,GGK,3.5", "2,P2,4,300,35,30,GGK,4.5");
        String out = m_Dir.getRoot() + "/s.csv";
        Parser.sort(in, out);
        List<String> result = lines(out);
        assertEquals(Arrays.asList("Header", "\"Search title\",\"run\"", "", HEADER), result.subList(0, 4));
        // Compared as a set because the order of the kept lines is not asserted; the six lines are
        // the four preamble lines plus one per sequence.
        assertEquals(new HashSet<String>(Arrays.asList("1,P1,2,300,50,30,AAR,2.5", "2,P2,3,300,45,30,GGK,3.5")),
                new HashSet<String>(result.subList(4, result.size())));
        assertEquals(6, result.size());
    }

    /**
     * Predicted is 10 plus the error, so against an observed RT of 10 an error of 0.1 prints as
     * 10.100 in the hit file.
     */
    private ArrayList<SvrPredict> preds(double... errors) {
        ArrayList<SvrPredict> list = new ArrayList<SvrPredict>();
        for (double e : errors) {
            SvrPredict p = new SvrPredict();
            p.setPredicted(10.0 + e);
            p.setError(e);
            list.add(p);
        }
        return list;
    }

    @Test
    public void calculateQWritesTheTargetsWithinTheThreshold() throws Exception {
        // Absolute target errors are 0.1, 0.3, 0.5 and 1.0, and decoy errors are 0.25 and 0.9. At
        // 0.3, one decoy over two targets gives 0.5. At 0.5 it is 1/3, and at 1.0 it is 2/4. The
        // q-value at 0.3 is min(0.5, 1/3, 0.5) = 1/3.
        ArrayList<SvrPredict> targets = preds(0.1, -0.3, 0.5, 1.0);
        qvalue q = new qvalue();
        q.setCsv10Percent(csv("run.csv", "1,P1,1,300,40,30,AAR,10", "1,P9,2,300,40,30,GGK,10",
                "2,P2,3,300,40,30,LLR,10", "3,P3,4,300,40,30,WWK,10"));
        q.setTargetSvrPred(targets);
        q.setDecoySvrPred(preds(-0.25, 0.9));
        // With a threshold of exactly 1/3, three targets pass and the fourth (q 0.5) is left out.
        q.setQThresh(1.0 / 3);
        String hitFile = q.CalculateQ();
        assertEquals(m_Dir.getRoot() + "/run_dalsato.csv", hitFile);
        // FDR: decoys over targets with no larger absolute error; q: the smallest FDR at that error or above
        double[] fdr = {0.0, 0.5, 1.0 / 3, 0.5};
        double[] qv = {0.0, 1.0 / 3, 1.0 / 3, 0.5};
        for (int i = 0; i < 4; i++) {
            assertEquals(fdr[i], targets.get(i).getFdr(), 1e-12);
            assertEquals(qv[i], targets.get(i).getQvalue(), 1e-12);
        }
        // the second row keeps the first accession of its hit; the q equal to the threshold is kept
        assertEquals(Arrays.asList("prot_acc, " + HEADER + ",Predicted,Error,q",
                "P1,1,P1,1,300,40,30,AAR,10,10.100,0.100,0.000",
                "P1,1,P9,2,300,40,30,GGK,10,9.700,-0.300,0.333",
                "P2,2,P2,3,300,40,30,LLR,10,10.500,0.500,0.333",
                "The true positives at q-value of 0.3333333333333333: 3"), lines(hitFile));
    }

    @Test
    public void rescoreWritesTheHitFile() throws Exception {
        String residues = "WFLIMVYCPAETDQSGRNHK";
        ArrayList<String> rows = new ArrayList<String>();
        ArrayList<String> decoys = new ArrayList<String>();
        // The 24 sequences are windows of 7 to 9 residues ending in K, and each RT is tied to the
        // window start and length, so the SVR has a pattern to fit. The scores 40 to 63 all clear
        // the threshold.
        for (int i = 0; i < 24; i++) {
            String seq = residues.substring(i % 12, i % 12 + 6 + i % 3) + "K";
            rows.add(i + 1 + ",P" + i + "," + i + ",800," + (40 + i) + ",30," + seq + "," + (5.0 + 2 * (i % 12) + i % 3));
            decoys.add(i + 1 + ",D" + i + "," + i + ",800,20,30," + seq + "," + (i * 7 % 30));
        }
        // This row scores 10, below its threshold, so filterLowScore keeps it out of training.
        rows.add("30,P30,30,800,10,30,AAAK,50");
        String target = csv("target.csv", rows.toArray(new String[0]));
        String decoy = csv("decoy.csv", decoys.toArray(new String[0]));
        String shown = DalsatoView.rescore(target, decoy, 0.05);
        String hitFile = m_Dir.getRoot() + "/target_dalsato.csv";
        assertTrue(shown, shown.startsWith("Correlation coefficient on the test ARFF: "));
        assertTrue(shown, shown.endsWith("Hits written to: " + hitFile));
        List<String> hits = lines(hitFile);
        // At least one hit line lies between the column header and the closing count line.
        assertTrue(hits.size() > 2);
        assertTrue(hits.get(1).startsWith("P"));
        assertEquals("The true positives at q-value of 0.05: " + (hits.size() - 2), hits.get(hits.size() - 1));
        // rescore itself does not catch errors, so an empty decoy path surfaces here as
        // FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> DalsatoView.rescore(target, "", 0.05));
    }
}
