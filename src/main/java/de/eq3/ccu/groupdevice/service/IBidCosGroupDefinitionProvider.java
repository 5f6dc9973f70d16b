package de.eq3.ccu.groupdevice.service;

import de.eq3.ccu.groupdevice.service.internal.bidcos.BidCosGroupDefinition;

import java.util.Collection;

/**
 * Source of the group definitions (group types).
 */
public interface IBidCosGroupDefinitionProvider {

	Collection<BidCosGroupDefinition> getAllBidCosGroupDefinitions();
}
