package edu.branovex.archextractor.structures;

import edu.branovex.archextractor.Main;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * An intent filter of the manifest. Equal by actions, categories and data; components names the
 * components that declare it (see Application.getUniqueIntentFilters).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class IntentFilter {
	@XmlElement(name = "action")
	List<String> actions = new ArrayList<String>();
	@XmlElement(name = "category")
	List<String> categories = new ArrayList<String>();
	List<String> data = new ArrayList<String>();
	@XmlTransient
	List<String> components = new ArrayList<String>();

	public List<String> getActions() {
		return actions;
	}

	public List<String> getCategories() {
		return categories;
	}

	public List<String> getData() {
		return data;
	}

	public List<String> getComponents() {
		return components;
	}

	/**
	 * A filter is filterable under a filter that names one of its actions; under Main.FILTER_NO
	 * none is.
	 */
	public boolean isFilterable(String filter) {
		return !Main.FILTER_NO.equals(filter) && actions.contains(filter);
	}

	@Override
	public int hashCode() {
		return actions.hashCode() + 31 * categories.hashCode() + 961 * data.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof IntentFilter))
			return false;
		IntentFilter other = (IntentFilter) obj;
		return actions.equals(other.actions) && categories.equals(other.categories) && data.equals(other.data);
	}
}
