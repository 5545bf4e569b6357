/*
 * Holds app-wide static state: billing constants, the shared Settings instance, the face
 * detector's result cap and the list of cage templates. MainActivity assigns settings and builds
 * the templates in onCreate, and the face detection in Utils reads templates, so that setup has to
 * run before any detection.
 */
package twig.nguyen.cageitall;

import java.util.ArrayList;
import java.util.List;

import twig.nguyen.cageitall.data.MoustacheTemplate;

public class G {
	public static final String SKU_PACK1 = "moustachify.mo_pack_1";
	public static final int BILLING_REQUEST_CODE = 38000;
	public static boolean HAS_BILLING_SERVICE = false;
	public static Settings settings;
	public static final int FACEDETECTOR_MAX_RESULTS = 15;
	public static List<MoustacheTemplate> templates;

	/**
	 * Each call replaces the list with a new one, so a repeated onCreate never duplicates entries.
	 * Each template gets a drawable, two float values and a two-digit label.
	 */
	public static void initialiseMoTemplates() {
		templates = new ArrayList<MoustacheTemplate>();
		
		synchronized (templates) {
			templates.add(new MoustacheTemplate(R.drawable.cage_01, 180.0f, 246.0f, "01"));
			templates.add(new MoustacheTemplate(R.drawable.cage_02, 240.0f, 340.0f, "02"));
			templates.add(new MoustacheTemplate(R.drawable.cage_03, 76.0f, 111.0f, "03"));
			templates.add(new MoustacheTemplate(R.drawable.cage_04, 160.0f, 205.0f, "04"));
			templates.add(new MoustacheTemplate(R.drawable.cage_05, 173.0f, 280.0f, "05"));
			templates.add(new MoustacheTemplate(R.drawable.cage_06, 132.0f, 227.0f, "06"));
			templates.add(new MoustacheTemplate(R.drawable.cage_07, 202.0f, 246.0f, "07"));
			templates.add(new MoustacheTemplate(R.drawable.cage_08, 102.0f, 119.0f, "08"));
			templates.add(new MoustacheTemplate(R.drawable.cage_09, 246.0f, 267.0f, "09"));
		}
	}
}
