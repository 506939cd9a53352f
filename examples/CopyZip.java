import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.zip.ZipEntry;

import org.eclipse.update.internal.jarprocessor.RawZipEntry;
import org.eclipse.update.internal.jarprocessor.RawZipFileMaker;
import org.eclipse.update.internal.jarprocessor.RawZipFileReader;

/**
 * Copies every entry of in.zip raw into out.zip, printing each one, then adds each named file as
 * a new compressed entry.
 *
 * java -cp target/classes examples/CopyZip.java in.zip out.zip [file...]
 */
public class CopyZip {

	public static void main(String[] args) throws Exception {
		RawZipFileReader reader = new RawZipFileReader(args[0]);
		RawZipFileMaker maker = new RawZipFileMaker(new FileOutputStream(args[1]));

		Enumeration entries = reader.getRawEntries();
		while (entries.hasMoreElements()) {
			RawZipEntry entry = (RawZipEntry) entries.nextElement();
			System.out.println(entry);
			maker.putNextEntryRaw(entry);
			InputStream in = entry.getRawInputStream();
			// An entry with no raw stream is written as a header with no data.
			if (in != null)
				in.transferTo(maker.getOutputStream());
		}

		for (int i = 2; i < args.length; ++i) {
			File file = new File(args[i]);
			// Only the last path element becomes the entry name, so two files with the same name
			// from different directories give duplicate entries.
			maker.putNextEntry(new ZipEntry(file.getName()));
			maker.getOutputStream().write(Files.readAllBytes(file.toPath()));
		}

		maker.close();
		reader.close();
	}
}
