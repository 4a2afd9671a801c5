package dfQ.io.files;

import dfQ.io.files.filters.FileListName;
import dfQ.io.files.filters.LogicalOrFileFilter;
import dfQ.io.files.filters.ParsedNameFilter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Embodies the filelist.txt file in a diffusion folder, specifying files to be downloaded to the
 * queue.
 */
public class FileList implements FileListName {

    /** Characters used to separate the factors in the name of an experiment file. */
    private static final String EXPERIMENT_NAME_SEPARATORS = "_";

    /** The position of the experiment identifier in experiment names. */
    private static final int EXPERIMENT_IDENTIFIER_POSITION = 2;

    /** The minimum number of files in the list before a pair of rat files are uploaded. */
    private static final int MIN_NUM_FILES_FOR_UPLOAD = 4;

    /** Beginning of the information line in filelist.txt (the last line). */
    private static final String INFO_LINE_IN_FILE_LIST = "CurrentStruc";

    /** Token separators in information line in filelist.txt. */
    private static final String INFO_LINE_SEPARATORS = " ";

    /** The position of the current experiment in the information line of filelist.txt. */
    private static final int CURRENT_EXPERIMENT_POSITION = 2;

    /**
     * The position of the current generation number in the information line of filelist.txt.
     */
    private static final int GENERATION_NUMBER_POSITION = 5;

    /**
     * The position of the number of rat files that have been uploaded so far in this generation, in
     * the information line of filelist.txt. Each rat file uploaded is actually a pair of files.
     */
    private static final int NUM_PAIRS_UPLOADED_POSITION = 6;

    /** The file list. */
    private final File fileList;

    /** The diffusion folder. */
    private final File dfDirectory;

    /** The last (information) line in filelist.txt. Set lazily. */
    private String infoLine;

    /**
     * Constructor.
     *
     * @param dfFolder the diffusion folder.
     */
    public FileList(File dfFolder) {
        dfDirectory = dfFolder;
        File f = new File(dfFolder.getPath() + File.separator + _FILE_LIST);
        // The existence check happens once, at construction; a filelist.txt created later is not
        // seen by this object and exists() stays false.
        fileList = f.exists() ? f : null;
    }

    /**
     * Determines if filelist.txt exists.
     *
     * @return <code>true</code> if filelist.txt exists, <code>false</code> if not.
     * @throws IOException on error.
     */
    public boolean exists() throws IOException {
        return fileList != null;
    }

    /**
     * Opens filelist.txt for reading.
     *
     * @return a FileReader for reading data from filelist.txt.
     * @throws IOException if filelist.txt does not exist or some other IO error.
     */
    private FileReader open() throws IOException {
        if (!exists()) {
            throw new IOException("filelist doesn't exist.");
        }
        return new FileReader(fileList);
    }

    /**
     * Gets filelist.txt.
     *
     * @return filelist.txt, or <code>null</code> if it does not exist.
     * @throws IOException on error.
     */
    public File get() throws IOException {
        return fileList;
    }

    /**
     * Gets the diffusion folder.
     *
     * @return the diffusion folder.
     */
    public File getDirectory() {
        return dfDirectory;
    }

    /**
     * Gets the names of the experiments in the diffusion folder, as Strings. The filelist gives the
     * files to be downloaded to the diffusion folder from the server; the experiment includes this
     * and any other files that have yet to be uploaded in the dd.
     *
     * @return the names of the experiments.
     */
    public String[] getExperimentNames() throws IOException {

        // Collect experiment names in filelist.txt
        int i = 0;
        HashSet<String> names = new HashSet<String>();
        BufferedReader in = new BufferedReader(this.open());
        try {
            String s;
            // Reading stops at the first line starting with "CurrentStruc", so any lines after the
            // info line are never treated as file names.
            while (((s = in.readLine()) != null) && !s.startsWith(INFO_LINE_IN_FILE_LIST)) {
                i++;
                // A line with no "_" separator makes the tokenizer throw NoSuchElementException,
                // which is reported below with the count of lines read before it.
                String name = getExperimentName(s);
                if (!names.contains(name)) {
                    names.add(name);
                }
            }

        } catch (NoSuchElementException e) {

            throw new IOException(fileList.getPath() + " incorrect format at line " + i);

        } finally {
            in.close();
        }

        // Now get the experiment name from the info line in filelist.txt
        String name = String.valueOf(this.getInfo(CURRENT_EXPERIMENT_POSITION));
        if (!names.contains(name)) {
            names.add(name);
        }

        // Names come from a HashSet, so the array order is unspecified and duplicates are removed.
        return names.toArray(new String[names.size()]);
    }

    /**
     * Gets the number of experiments in the filelist as determined by
     * <code>getExperimentNames</code>.
     * 
     * @return the number of experiment names.
     */
    public int getNumExperiments() throws IOException {
        return getExperimentNames().length;
    }

    /**
     * Converts a file name into an experiment number.
     * 
     * @return the experiment number associated with name, or -1 if name is not an experiment file
     *         name.
     */
    public static int getExperimentNumber(String filename) {
        try {
            // Any failure, including a missing second token or a non-numeric one, maps to -1; for
            // example "a_12_b" gives 12 and "a" gives -1.
            return Integer.parseInt(getExperimentName(filename));
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Parses out the experiment identifier from the file name.
     * 
     * @return the experiment identifier associated with name.
     */
    private static String getExperimentName(String filename) throws NoSuchElementException {
        // With "_" as separator and position 2, "x_7_y.rat" yields "7". Empty tokens are skipped
        // by StringTokenizer, so "x__7" also yields "7".
        StringTokenizer st = new StringTokenizer(filename, EXPERIMENT_NAME_SEPARATORS);
        for (int i = 1; i < EXPERIMENT_IDENTIFIER_POSITION; i++) {
            st.nextToken();
        }
        return st.nextToken();
    }

    /**
     * Checks a line of filelist.txt to see if it is the information line.
     * 
     * @return <code>true</code> if an information line; <code>false</code> if not
     */
    private static boolean isInfoLine(String line) {
        return line.startsWith(INFO_LINE_IN_FILE_LIST);
    }

    /**
     * Sets the information line, which is the last line in filelist.txt.
     * 
     * @throws IOException if anything goes wrong reading filelist.txt
     */
    private void setInfoLine() throws IOException {
        BufferedReader in = new BufferedReader(open());
        try {
            String s = in.readLine();
            while ((s != null) && !isInfoLine(s)) {
                s = in.readLine();
            }
            infoLine = s;
        } finally {
            in.close();
        }
    }

    /**
     * Gets a information about the diffusion folder as contained in the last line of filelist.txt.
     * This consists of a line of tokens separated by spaces on which the position of the
     * information desired is a known integer parameter.
     * 
     * @param position the position of the desired information in the information line.
     * @return the desired information.
     * @throws IOException if anything goes wrong reading from the filelist.txt.
     */
    private int getInfo(int position) throws IOException {
        // The info line is read once and cached; later changes to filelist.txt are not picked up
        // by this object.
        if (infoLine == null) {
            setInfoLine();
        }
        if (infoLine == null) {
            throw new IOException("Could not find info line in " + fileList.getPath());
        }
        StringTokenizer st = new StringTokenizer(infoLine, INFO_LINE_SEPARATORS);
        try {
            String info = null;
            // Positions are 1-based: position 2 returns the second space-separated token. A
            // position of 0 leaves info null, and parseInt then throws NumberFormatException,
            // reported as a format error.
            for (int i = 0; i < position; i++) {
                info = st.nextToken();
            }
            return Integer.parseInt(info);
        } catch (NoSuchElementException e) {
            throw new IOException("Incorrectly formatted file: " + fileList.getPath());
        } catch (NumberFormatException e) {
            throw new IOException("Incorrectly formatted file: " + fileList.getPath());
        }
    }

    /**
     * Gets the generation number as listed in the last line of filelist.txt.
     * 
     * @return the generation number.
     * @throws IOException if anything goes wrong reading filelist.txt.
     */
    public int getGenerationNumber() throws IOException {
        return getInfo(GENERATION_NUMBER_POSITION);
    }

    /**
     * Determines if there are enough files to upload a pair of rat solution files to the server.
     * 
     * @return <code>true</code> if there are enough files listed in filelist.txt.
     * @throws IOException if anything goes wrong reading filelist.txt.
     */
    public boolean hasFilesForUpload() throws IOException {
        return (getNumNotUploadedFiles() >= MIN_NUM_FILES_FOR_UPLOAD);
    }

    /**
     * Gets the number of listed files in the filelist that have not been uploaded yet.
     * 
     * @return the number of files not yet uploaded.
     * @throws IOException if there's a problem reading filelist.txt.
     */
    public int getNumNotUploadedFiles() throws IOException {
        // Each uploaded pair accounts for two listed lines; for example 9 lines with 3 pairs
        // uploaded gives 3. The result is clamped at 0 when more pairs are recorded than lines
        // listed.
        return Math.max(getNumFilesListed() - 2 * getNumPairsUploaded(), 0);
    }

    /**
     * Gets the number of pairs of rat solution files uploaded during the current period, as listed
     * in the last line of filelist.txt. 
     *
     * @return the number of pairs of rats files uploaded, prior to the current file listing.
     * @throws IOException if anything goes wrong reading from filelist.txt.
     */
    public int getNumPairsUploaded() throws IOException {
        return getInfo(NUM_PAIRS_UPLOADED_POSITION);
    }

    /**
     * Gets the current experiment number as listed in the last line of filelist.txt.
     * 
     * @return the number of the current experiment.
     * @throws IOException if anything goes wrong reading filelist.txt
     */
    public int getCurrentExperimentNumber() throws IOException {
        return getInfo(CURRENT_EXPERIMENT_POSITION);
    }

    /**
     * Create a ParsedNameFilter for the requested experiment number.
     * 
     * @param number the number of the experiment to accept files from.
     * @return a ParsedNameFilter which excludes files not from the requested experiment.
     */
    public static FileFilter createFileFilter(int number) {
        // Accepts only files whose second "_"-separated token equals the decimal form of number.
        return new ParsedNameFilter(EXPERIMENT_NAME_SEPARATORS, new int[] {EXPERIMENT_IDENTIFIER_POSITION},
            new String[] {String.valueOf(number)});
    }

    /**
     * Create a ParsedNameFilter for the experiments listed in filelist.txt.
     * 
     * @return a ParsedNameFilter which excludes files not from the experiments listed in
     *         filelist.txt
     */
    public FileFilter createFileFilter() throws IOException {

        // Create a filter for each experiment and add them together
        String[] names = getExperimentNames();
        FileFilter[] f = new FileFilter[names.length];
        int[] position = {EXPERIMENT_IDENTIFIER_POSITION};
        for (int i = 0; i < f.length; i++) {
            f[i] = new ParsedNameFilter(EXPERIMENT_NAME_SEPARATORS, position, new String[] {names[i]});
        }
        // A file passes if any single experiment filter accepts it.
        return new LogicalOrFileFilter(f);
    }

    /**
     * Gets the first experiment listed in filelist.txt. If there is no existing file listed,
     * returns the empty array.
     * 
     * @return the listed files belonging to the experiment of the first existing file.
     * @throws IOException if filelist.txt cannot be read or is badly formatted.
     */
    public File[] getFirstExperiment() throws IOException {

        // Get the experiment name of the first existing file
        File file = getFirstExistingFile();
        if ((file == null) || !file.exists()) {
            return new File[] {};
        }
        // getExperimentName never returns null; a bad name throws NoSuchElementException out of
        // this method instead of reaching the check below.
        String name = getExperimentName(file.getName());
        if (name == null) {
            throw new IOException("Improperly named file found in filelist.txt");
        }

        // Get all the files with this experiment name
        HashSet<File> files = new HashSet<File>();
        BufferedReader in = new BufferedReader(open());
        try {
            String s;
            while (((s = in.readLine()) != null) && !isInfoLine(s)) {
                if (name.equals(getExperimentName(s))) {
                    // Listed lines may carry a non-letter prefix, which is stripped before
                    // resolving the file in the diffusion folder.
                    files.add(new File(dfDirectory, FileUtilities.trimFileName(s)));
                }
            }

        } catch (NoSuchElementException e) {

            throw new IOException(fileList.getPath() + " incorrectlly formatted");

        } finally {
            in.close();
        }

        // The result comes from a HashSet, so its order is unspecified.
        return files.toArray(new File[files.size()]);
    }

    /**
     * Get the count of non-info lines in filelist.txt.
     * 
     * @return the number of rat files filelist.txt lists.
     * @throws IOException if filelist.txt cannot be read.
     */
    public int getNumFilesListed() throws IOException {
        int setFiles = 0;
        BufferedReader in = new BufferedReader(this.open());
        try {
            String s;
            while (((s = in.readLine()) != null) && !isInfoLine(s)) {
                setFiles++;
            }
        } finally {
            in.close();
        }
        return setFiles;
    }

    /**
     * Gets the name of the idx'th file listed in filelist.txt. If skipUploaded is set, the names of
     * files uploaded to the dd in this generation are skipped, and index 0 refers to the first
     * file after them.
     * 
     * @param index the position of the desired file name in filelist.txt.
     * @param skipUploaded <code>true</code> if you wish to skip past files that have been
     *        uploaed to thedd.
     * @return the name of the idx'th file in the filelist.txt, or null if no such file exists.
     * @throws IOException if a problem occurs reading from the filelist.txt.
     */
    public String getFileNameAt(int index, boolean skipUploaded) throws IOException {
        BufferedReader in = new BufferedReader(this.open());
        try {

            // Skip the files that have already been uploaded
            if (skipUploaded) {
                // Skipping reads the info line separately, so the cached info line is used rather
                // than this reader's position.
                int linesToSkip = 2 * getNumPairsUploaded();
                for (int i = 0; i < linesToSkip; i++) {
                    in.readLine();
                }
            }

            // Skip down to the desired file name
            String s = in.readLine();
            // Returns null when the index runs past the end. The info line itself is not excluded
            // and can be returned for an index just past the listed files.
            for (int i = 0; (s != null) && (i < index); i++) {
                s = in.readLine();
            }
            return s;

        } finally {
            in.close();
        }
    }

    /**
     * Gets the first existing file listed in filelist.txt. If none of the listed files exists, the
     * last one checked is returned; <code>null</code> is returned if no files are listed.
     * 
     * @return the first file in filelist.txt that exists, or as described above.
     * @throws IOException on error.
     */
    public File getFirstExistingFile() throws IOException {

        File file = null;

        // For each file listed in filelist.txt, check it exists and return the first that does
        int numFiles = getNumNotUploadedFiles();
        // Indices are relative to the files not yet uploaded, and so is the count. A null or empty
        // name is reported as a format error.
        for (int i = 0; i < numFiles; i++) {
            String name = FileUtilities.trimFileName(getFileNameAt(i, true));
            if ((name == null) || (name.length() == 0)) {
                throw new IOException("Badly formatted " + fileList.getPath());
            }
            file = new File(dfDirectory, name);
            if (file.exists()) {
                break;
            }
        }

        // If no listed file exists, this is the last candidate built, not null; it is null only
        // when nothing is listed.
        return file;
    }
}
