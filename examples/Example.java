/*
 * Exercises the library from the command line: it prints native type metadata, round-trips the
 * property count and the argument array through native values, and parses the name=value arguments
 * into a property bag. It then lists the directory and copies its first normal file to a temporary
 * file.
 */
import com.pelnenor.io.NBuffer;
import com.pelnenor.io.NFile;
import com.pelnenor.io.NFileAttributes;
import com.pelnenor.io.NFileEnumerator;
import com.pelnenor.lang.NArray;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NValue;
import com.pelnenor.util.NPropertyBag;

import java.io.File;
import java.util.Arrays;

/**
 * Uses the library end to end: java Example.java DIRECTORY [name=value ...]
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// The directory argument is required, and exit code 2 marks the usage error.
		if (args.length == 0) {
			System.err.println("usage: Example DIRECTORY [name=value ...]");
			System.exit(2);
		}
		NType type = NType.getType("Int32", true);
		System.out.println("type " + type.getName() + ": code " + type.getTypeCode() + ", " + type.getValueSize() + " bytes");

		NValue value = NValue.fromObject(args.length - 1);
		System.out.println("value round trip: " + value.toObject() + " as " + value.getValueType().getName());
		NArray array = NArray.fromArray(args);
		System.out.println("array round trip: " + Arrays.toString((Object[]) array.toArray()));

		// Arguments after the directory are joined with semicolons, so "a=1 b=2" reaches the
		// parser as "a=1;b=2".
		NPropertyBag bag = NPropertyBag.parse(String.join(";", Arrays.copyOfRange(args, 1, args.length)));
		for (String name : bag.keySet()) {
			System.out.println("property " + name + " = " + bag.get(name));
		}
		System.out.println("bag as text: " + bag);

		String copied = null;
		NFileEnumerator files = new NFileEnumerator(args[0]);
		while (files.moveNext()) {
			System.out.println("entry " + files.getFileName() + " (" + files.getFileAttributes() + ")");
			// Only the first entry whose attributes are exactly NORMAL is remembered; directories
			// and other entries are only listed.
			if (copied == null && files.getFileAttributes() == NFileAttributes.NORMAL) {
				copied = files.getFileName();
			}
		}
		if (copied != null) {
			// The temporary name ends in the copied file's name, and the JVM removes the file when
			// it exits.
			File target = File.createTempFile("example-", "-" + copied);
			target.deleteOnExit();
			// The whole file goes through one native buffer in a single read and a single write,
			// and the printed length lets the copy be checked against the source.
			NBuffer bytes = NFile.readAllBytes(new File(args[0], copied).getPath());
			NFile.writeAllBytes(target.getPath(), bytes);
			System.out.println("copied " + copied + " to " + target + ": " + target.length() + " bytes");
		}
	}
}
