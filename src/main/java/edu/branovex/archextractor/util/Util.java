/*
 * Serialises any JAXB-bindable object to an indented XML file named after the given name. The JAXB
 * context is built from the object's runtime class on each call.
 */
package edu.branovex.archextractor.util;

import java.io.File;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

public class Util {
	/**
	 * Writes the object as &lt;outputDir&gt;/&lt;name&gt;.xml.
	 */
	public static void toXML(String outputDir, String name, Object object) throws JAXBException {
		// A null object fails here with a NullPointerException before any file is written.
		Marshaller marshaller = JAXBContext.newInstance(object.getClass()).createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		marshaller.marshal(object, new File(outputDir, name + ".xml"));
	}
}
