/*
 * Fills a Word .dotx template with values from a semicolon-separated text file and saves the
 * result as a new document. main takes three arguments (data file, template, output path), loads
 * the data into the shared static map through cargarValores, then calls dotxTemplateFiller. The
 * filler opens the template with Apache POI and runs replaceInParagraphs over the body paragraphs
 * and over each table cell's paragraphs before writing the output. cargarValores must run first,
 * because the filler reads the map it fills.
 */
package com.rentevik.completarmemoria;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xwpf.usermodel.PositionInParagraph;
import org.apache.poi.xwpf.usermodel.TextSegement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;


public class CompletarMemoria {

	/**
	 * Keys are the text searched for in the template and values are their replacements; a key
	 * repeated in the data file keeps its last value.
	 */
	public static HashMap<String, String> map = new HashMap<String, String>();
	public static String plantillaMemoria = "";
	public static String plantillaMemoriaModificada = "";

	public static void main(String[] args) {

		try {
			// With fewer than three arguments the program stops with exit status 0.
			if (args.length < 3){
				System.out.println("Debe introducir la direccion del fichero como parametro del MainClass");
				System.exit(0);
			}else{	    	 	        
				File fichero = new File(args[0]);
				if (!fichero.exists()){
					System.out.println("Archivo " + args[0] + " no encontrado");
					System.exit(0);
				}else{				

					// ruta de los ficheros de la plantilla
					plantillaMemoria = args[1];
					plantillaMemoriaModificada = args[2];
					
					// mayusculas y minusculas .dotx son xml - abrimos la plantilla con apache poi 
					if(plantillaMemoria.toLowerCase().indexOf(".dotx") >= 0){

						//datos del fichero
						cargarValores(fichero.toString());

						//leemos la plantilla docx
						dotxTemplateFiller(plantillaMemoria, plantillaMemoriaModificada);						

					}else{
						//el fichero no es docx o dotx
						System.exit(0);
					}

				}
			}
		}catch (Exception e){
			System.out.println("Exception " + e.toString() );
			System.exit(1);
		}
	}
		
	
	/**
	 * Returns how many paragraph and key pairs had a match; for each pair, searchText from a fresh
	 * position locates one match and only the runs it covers are rewritten.
	 */
	private static long replaceInParagraphs(Map<String, String> repldata,
			List<XWPFParagraph> paragraphs) {

		long rslt = 0;
		
		// iterate over paragraphs
		for (XWPFParagraph paragraph : paragraphs) {

			List<XWPFRun> runs = paragraph.getRuns();

			for (Map.Entry<String, String> entry : repldata.entrySet()) {
				
				String search = entry.getKey();
				String repl = entry.getValue();
				
				PositionInParagraph pos = new PositionInParagraph();
				TextSegement tsrc = paragraph.searchText(search, pos);

				if (tsrc != null) {
					rslt ++;
					// Replace only one run
					if (tsrc.getBeginRun() == tsrc.getEndRun()) {
						XWPFRun run = runs.get(tsrc.getBeginRun());

						String t = run.getText(0);

						// String.replace swaps every occurrence inside this run's text, not just
						// the located one.
						run.setText(t.replace(search, repl), 0);

					} else {

						// the text spans several runs: join them, replace, and keep it in the first run
						StringBuilder wholetext = new StringBuilder();
						// Example: with "{nom" in run 2 and "bre}" in run 3, this joins them into
						// "{nombre}" so the key can be replaced as a whole.
						for (int runpos = tsrc.getBeginRun(); runpos <= tsrc
								.getEndRun(); runpos++) {

							XWPFRun run = runs.get(runpos);

							String t = run.getText(0);

							if (t != null) {
								wholetext.append(t);
							}

						}

						String wt = wholetext.toString();

						wt = wt.replace(search, repl);

						// The joined, replaced text goes into the first run, so it takes on that
						// run's formatting.
						runs.get(tsrc.getBeginRun()).setText(wt, 0);

						// The later runs are blanked so their pieces do not appear a second time
						// after the joined text.
						for (int runpos = tsrc.getBeginRun() + 1; runpos <= tsrc
								.getEndRun(); runpos++) {

							XWPFRun run = runs.get(runpos);

							run.setText("", 0);

						}

					}
				}
			}
		}
		return rslt;
	}

	public static void dotxTemplateFiller(String sdoc, String sNewDoc) {

		OutputStream out = null;

		try {

			File f = new File(sdoc);

			XWPFDocument doc = new XWPFDocument(new FileInputStream(f));

			// replace into paragraphs
			List<XWPFParagraph> paragraphs = doc.getParagraphs();
			replaceInParagraphs(CompletarMemoria.map, paragraphs);

			// iterate over tables
			List<XWPFTable> tables = doc.getTables();
			for (XWPFTable table : tables) {
				List<XWPFTableRow> rows = table.getRows();

				for (XWPFTableRow row : rows) {
					List<XWPFTableCell> cells = row.getTableCells();
					for (XWPFTableCell cell : cells) {
						paragraphs = cell.getParagraphs();
						replaceInParagraphs(CompletarMemoria.map, paragraphs);
					}
				}
			}

			// The output is written only after the body and all tables have been processed.
			out = new FileOutputStream(new File(sNewDoc));
			doc.write(out);

			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// do nothing
				}
			}
		}
	}


	public static void cargarValores(String fichero){


		try{


			// The data file is decoded as ISO-8859-1.
			BufferedReader in = new BufferedReader(
					new InputStreamReader(
					new FileInputStream( new File(fichero)) ,"ISO-8859-1") 
					);


			String vcampo = null;
			while ((vcampo = in.readLine()) != null) {
				// "clave;valor" maps clave to valor, a line without ";" maps to an empty value,
				// and fields after the second are ignored.
				String[] datos = vcampo.split(";");
				if(datos.length == 1){
					map.put(datos[0], "");
				}else{
					map.put(datos[0], datos[1]);
				}
			}
			in.close();

		}catch (Exception e){
			e.printStackTrace();
			System.exit(1);
		}
	}
}
