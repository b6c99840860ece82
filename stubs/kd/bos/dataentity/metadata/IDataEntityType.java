// Stand-in for the host platform's API (kd.bos): an entity type (main entity, entry or query row).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityType {

    String getName();

    LocaleString getDisplayName();
}
