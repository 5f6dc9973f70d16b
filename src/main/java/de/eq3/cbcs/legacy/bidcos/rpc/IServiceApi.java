/*
 * Declares remote service operations as Java methods. Each method carries an @RpcMethod string
 * that does not always match its Java name, for example init for registerCallback and
 * searchDevices for countNewDevices. Addresses, parameter set types and channels are passed as
 * strings and boxed numbers. Structured data travels as RpcStruct values or as the typed objects
 * DeviceDescription, LinkInfo, LinkShortInfo and InterfaceInfo. VertxRpcFactory can build a client
 * proxy for an interface of this kind from its Class object.
 */
package de.eq3.cbcs.legacy.bidcos.rpc;

import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.InterfaceInfo;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.LinkInfo;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.LinkShortInfo;
import de.eq3.cbcs.legacy.communication.rpc.RpcMethod;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;

public interface IServiceApi {
	/**
	 * Public constant shared by implementers and callers of this interface; no method signature
	 * here refers to it directly.
	 */
	public static final String ALL_SMOKE_DETECTORS_ADDRESS = "ALL_SMOKE_DETECTORS";

	@RpcMethod("init")
	void registerCallback(String url, String uniqueId);

	@RpcMethod("listDevices")
	DeviceDescription[] listDevices();

	@RpcMethod("getDeviceDescription")
	DeviceDescription getDeviceDescription(String address);

	@RpcMethod("getParamsetDescription")
	RpcStruct getParamsetDescription(String address, String paramsetType);

	@RpcMethod("getParamsetId")
	String getParameterSetId(String address, String paramsetType);

	@RpcMethod("getParamset")
	RpcStruct getParameterSet(String address, String paramsetType, Integer channel);

	@RpcMethod("putParamset")
	void putParameterSet(String address, String paramsetType, RpcStruct values);

	@RpcMethod("getValue")
	Object getValue(String address, String paramsetType, Integer channel);

	@RpcMethod("setValue")
    void setValue(String address, String paramsetType, Object value);

	@RpcMethod("getLinks")
	LinkInfo[] getLinks(String address, Integer flags);

	@RpcMethod("addLink")
	void addLink(String sender, String receiver, String name, String description);

	@RpcMethod("removeLink")
	void removeLink(String sender, String receiver);

	@RpcMethod("setLinkInfo")
	void setLinkInfo(String sender, String receiver, String name, String description);

	@RpcMethod("getLinkInfo")
	LinkShortInfo getLinkInfo(String sender, String receiver);

	@RpcMethod("activateLinkParamset")
	void activateLinkParameterSet(String sender, String receiver, Boolean longPress);

	@RpcMethod("determineParameter")
	void determineParameter(String address, String paramsetType, String parameter);

	@RpcMethod("deleteDevice")
	void deleteDevice(String address, Integer flags);

	@RpcMethod("abortDeleteDevice")
	void abortDeleteDevice(String address);

	@RpcMethod("setInstallMode")
	void setInstallMode(Boolean enable, Integer duration, String address);

	@RpcMethod("setInstallModeWithWhitelist")
	void setInstallModeWithWhitelist(Boolean enable, Integer duration, RpcStruct[] whitelist);

	@RpcMethod("getInstallMode")
	int getInstallMode();

	/**
	 * The tag spells Mismatch while the Java method spells Missmatch, so a search by one spelling
	 * misses the other.
	 */
	@RpcMethod("getKeyMismatchDevice")
	String getKeyMissmatchDevice(boolean clear);

	@RpcMethod("setTempKey")
	void setTempKey(String key);

	@RpcMethod("addDevice")
	DeviceDescription addDevice(String address);

	/**
	 * Tagged searchDevices although the Java name is countNewDevices; the result comes back as a
	 * plain int.
	 */
	@RpcMethod("searchDevices")
	int countNewDevices();

	@RpcMethod("changeKey")
	void changeKey(String key);

	@RpcMethod("listTeams")
	DeviceDescription[] listTeams();

	@RpcMethod("setTeam")
	void setTeam(String teamId, String address);

	@RpcMethod("restoreConfigToDevice")
	void restoreConfigToDevice(String address);

	@RpcMethod("clearConfigCache")
	void clearConfigCache(String interfaceId);

	@RpcMethod("rssiInfo")
	RpcStruct rssiInfo();

	@RpcMethod("updateFirmware")
	boolean updateFirmware(String address);

	@RpcMethod("refreshDeployedDeviceFirmwareList")
	void refreshDeployedDeviceFirmwareList();

	@RpcMethod("installFirmware")
	boolean installFirmware(String address);

	@RpcMethod("getLinkPeers")
	String[] getLinkPeers(String address);

	/**
	 * getLogLevel and setLogLevel share the tag logLevel and differ only in signature: the
	 * no-argument form returns an int, and the one-argument form takes an int and returns nothing.
	 */
	@RpcMethod("logLevel")
	int getLogLevel();

	@RpcMethod("logLevel")
	void setLogLevel(int logLevel);

	@RpcMethod("reportValueUsage")
	boolean reportValueUsage(String address, String id, Integer counter);

	/**
	 * The parameter is named default_ because default is a reserved word in Java.
	 */
	@RpcMethod("setBidcosInterface")
	void setBidcosInterface(String address, String interfaceId, Boolean default_);

	@RpcMethod("listBidcosInterfaces")
	InterfaceInfo[] listBidcosInterfaces();

	@RpcMethod("getServiceMessages")
	Object[][] getServiceMessages();

	@RpcMethod("getVersion")
	String getVersion();

	/**
	 * Unlike most methods here, this one takes primitive ints, so callers cannot pass null for
	 * channel or localtime.
	 */
	@RpcMethod("setInterfaceClock")
	boolean setInterfaceClock(int channel, int localtime);

	@RpcMethod("replaceDevice")
	boolean replaceDevice(String oldDeviceAddress, String newDeviceAddress);

	/**
	 * Both listReplaceableDevices overloads carry the same tag; this one adds the int
	 * replaceWithApi, while the other takes only the address.
	 */
	@RpcMethod("listReplaceableDevices")
	DeviceDescription[] listReplaceableDevices(String address, int replaceWithApi);

	@RpcMethod("listReplaceableDevices")
	DeviceDescription[] listReplaceableDevices(String address);

	@RpcMethod("ping")
	boolean ping(String callerId);
}
