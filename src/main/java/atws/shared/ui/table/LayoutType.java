/*
 * Layout types register themselves under their type id when constructed, so findByTypeId returns
 * the last one built for an id; a repeated id replaces the earlier entry and logs a warning.
 */
package atws.shared.ui.table;

import java.util.HashMap;
import java.util.Map;

import app.core.AppLog;

public abstract class LayoutType {

	private static final Map<String, LayoutType> registry = new HashMap<String, LayoutType>();

	public static enum LayoutStyle {
		ADVANCED_STYLE,
		/**
		 * Only this style reports configurable.
		 */
		CONFIGURABLE_COLUMNS_STYLE {
			@Override
			public boolean isConfigurable() {
				return true;
			}
		};

		public boolean isConfigurable() {
			return false;
		}
	}

	/**
	 * Placeholder type with an empty id that builds no layout.
	 */
	public static final LayoutType EMPTY = new LayoutType("") {
		@Override
		public ColumnLayout createLayout(String layoutId) {
			return null;
		}
	};

	private final String typeId;

	public String getTypeId() {
		return typeId;
	}

	protected LayoutType(String typeId) {
		this.typeId = typeId;
		LayoutType existing = registry.put(typeId, this);
		if (existing != null)
			AppLog.warn("Duplicate layout type id: " + typeId);
	}
	
	public static LayoutType findByTypeId(String layoutType) {
		return registry.get(layoutType);
	}

	public abstract ColumnLayout createLayout(String layoutId);
}
