/*
 * Tests CompletarMemoria end to end by running its main in a child JVM with data-file, template
 * and output paths. The test writes a Word template and an ISO-8859-1 data file of
 * semicolon-separated key;value lines into a per-test temporary folder, then checks the child's
 * console output and the generated document. Each helper file name can be created only once per
 * test, because TemporaryFolder.newFile fails on an existing name.
 */
package com.rentevik.completarmemoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CompletarMemoriaTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// plantilla con una clave en un run, otra partida en dos runs y dos en una celda;
	// el primer run y el de negrita van elevados (posicion vertical fijada)
	private File plantilla(String nombre) throws Exception {
		XWPFDocument doc = new XWPFDocument();
		XWPFRun elevado = doc.createParagraph().createRun();
		elevado.setTextPosition(6);
		elevado.setText("Autor: NOMBRE.");
		XWPFParagraph p = doc.createParagraph();
		// The key FECHA is split across this run and the next bold one, so the test covers
		// replacement of a key that spans runs.
		p.createRun().setText("Fecha: FE");
		XWPFRun r = p.createRun();
		r.setBold(true);
		r.setTextPosition(6);
		r.setText("CHA fin");
		// Two keys share one cell. VACIO has an empty value, so the expected cell text is
		// "|Cádiz".
		doc.createTable().getRow(0).getCell(0).setText("VACIO|CIUDAD");
		File f = tmp.newFile(nombre);
		try (FileOutputStream out = new FileOutputStream(f)) {
			doc.write(out);
		}
		return f;
	}

	private File datos() throws Exception {
		File f = tmp.newFile("datos.txt");
		// NOMBRE appears twice and the expected text uses the second value, so the later line
		// wins. FECHA's third field is ignored, and VACIO maps to an empty string.
		String texto = "NOMBRE;Ana\nNOMBRE;José Núñez\nFECHA;1 de enero;extra\nVACIO;\nCIUDAD;Cádiz\n";
		Files.write(f.toPath(), texto.getBytes("ISO-8859-1"));
		return f;
	}

	@Test
	public void rellenaPlantilla() throws Exception {
		File salida = new File(tmp.getRoot(), "memoria.dotx");
		assertEquals("", ejecutar(datos().getPath(), plantilla("plantilla.dotx").getPath(), salida.getPath()));

		try (XWPFDocument doc = new XWPFDocument(new FileInputStream(salida))) {
			List<XWPFParagraph> parrafos = doc.getParagraphs();
			assertEquals("Autor: José Núñez.", parrafos.get(0).getText());
			List<XWPFRun> runs = parrafos.get(1).getRuns();
			// After replacement the whole value sits in the first run, and the second run is left
			// empty.
			assertEquals("Fecha: 1 de enero fin", runs.get(0).getText(0));
			assertEquals("", runs.get(1).getText(0));
			assertEquals("|Cádiz", doc.getTables().get(0).getRow(0).getCell(0).getText());
		}
	}

	// main termina con System.exit si falla: se ejecuta en otro proceso java
	private String ejecutar(String... args) throws Exception {
		// The child reuses this JVM's java.home and class path, so it finds CompletarMemoria and
		// POI.
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), CompletarMemoria.class.getName()));
		cmd.addAll(Arrays.asList(args));
		Process proceso = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// The output is read to the end before waitFor, so the child cannot block on a full pipe.
		// trim drops the trailing newline.
		String texto = new String(proceso.getInputStream().readAllBytes()).trim();
		proceso.waitFor();
		return texto;
	}

	@Test
	public void rechazaLlamadaErronea() throws Exception {
		String uso = "Debe introducir la direccion del fichero como parametro del MainClass";
		assertEquals(uso, ejecutar());
		File datos = datos();
		assertEquals(uso, ejecutar(datos.getPath()));
		String noExiste = new File(tmp.getRoot(), "no.txt").getPath();
		// Three arguments are needed to get past the usage check and reach the missing-file
		// message.
		assertEquals("Archivo " + noExiste + " no encontrado", ejecutar(noExiste, "p.dotx", "s.dotx"));

		File salida = new File(tmp.getRoot(), "memoria.docx");
		ejecutar(datos.getPath(), plantilla("plantilla.docx").getPath(), salida.getPath());
		// With .docx names, the program is expected to write no output file.
		assertFalse(salida.exists());
	}
}
