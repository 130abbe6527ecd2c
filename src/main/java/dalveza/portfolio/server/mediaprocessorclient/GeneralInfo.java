/*
 * Holds a media file's general information in public fields and converts it to and from one
 * generalInfo XML element. Some attribute names differ from the field names: bitDepth is bitdepth
 * and numberOfBands is numbands. fromXml reads each attribute back with the same zero or empty
 * default that the field starts with.
 */
package dalveza.portfolio.server.mediaprocessorclient;

import org.apache.commons.lang.StringEscapeUtils;

import xmlwise.XmlElement;
import xmlwise.XmlParseException;
import xmlwise.Xmlwise;

/**
 * General information about a media file: the generalInfo component's answer,
 * written and read as a single XML element.
 */
public class GeneralInfo
{
	public int width = 0;
	public int height = 0;
	public int nimages = 0;
	public int bitDepth = 0;
	public int numberOfBands = 0;
	public double hres = 0;
	public double vres = 0;
	public String colorspace = "";

	public String toXml()
	{
		// Only colorspace is escaped, and a null colorspace is written as empty. Numbers use
		// Java's string conversion, so an hres of 72 is written as "72.0".
		return "<generalInfo width=\"" + width + "\" height=\"" + height + "\" nimages=\"" + nimages
			+ "\" bitdepth=\"" + bitDepth + "\" numbands=\"" + numberOfBands
			+ "\" hres=\"" + hres + "\" vres=\"" + vres
			+ "\" colorspace=\"" + StringEscapeUtils.escapeXml(colorspace == null ? "" : colorspace) + "\"/>";
	}

	public void fromXml(String xml)
	{
		try
		{
			XmlElement el = Xmlwise.createXml(xml);
			width = el.getIntAttribute("width", 0);
			height = el.getIntAttribute("height", 0);
			nimages = el.getIntAttribute("nimages", 0);
			bitDepth = el.getIntAttribute("bitdepth", 0);
			numberOfBands = el.getIntAttribute("numbands", 0);
			hres = el.getDoubleAttribute("hres", 0);
			vres = el.getDoubleAttribute("vres", 0);
			colorspace = el.getAttribute("colorspace", "");
		}
		catch (XmlParseException e)
		{
			throw new IllegalArgumentException("not a general info document: " + xml, e);
		}
	}
}
