/*
 * Builds one log string from a backend notification DTO. getText always starts with a label and
 * the current thread's ID. It then runs a fixed series of instanceof tests and appends the fields
 * of every type the object matches, so a DTO belonging to several of these types gets several
 * sections, in the order of the tests. The withLineFeed flag, set once by a constructor, decides
 * whether each section ends with a newline or all sections run together on one line. No other
 * state is kept, so one writer can format many notifications.
 */
package de.eq3.cbcs.vertx.eventbus.dto;

import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointDevicesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointDutyCycleNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointExchangeNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointListNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelLinksNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelParameterNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelsValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceConfigurationPendingNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceInclusionRequestedNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceUpdateStateNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.INotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.objects.AccessPointDTO;
import de.eq3.cbcs.vertx.eventbus.dto.objects.DeviceDTO;
import de.eq3.cbcs.vertx.eventbus.dto.objects.LinkPartnerDTO;

/**
 * Provides a means to dump a BackendNotification DTO to a printable message.
 */
public class BackendNotificationLogWriter {
	/**
	 * Set only by the constructors; no method here changes it afterwards.
	 */
	private boolean withLineFeed = false;
	/**
	 * A fixed "\n" rather than the platform line separator, so output looks the same on every
	 * system.
	 */
	private final static String NEWLINE = "\n";

	/**
	 * Creates a new writer without line feed
	 */
	public BackendNotificationLogWriter ( ) {
		this.withLineFeed = false;
	}

	/**
	 * Creates a new writer
	 *
	 * @param enableLineFeeds
	 *            if <code>true</code> newlines are added, if
	 *            <code>false</code> all notification types are added to the
	 *            same line.
	 */
	public BackendNotificationLogWriter ( boolean enableLineFeeds ) {
		this.withLineFeed = enableLineFeeds;
	}

	/**
	 * Creates the human readable message for logging out of a given backend
	 * notification
	 *
	 * @param notificationDTO
	 *            The notification DTO to printout
	 * @return A human readable text for console printout
	 */
	public String getText ( INotificationDTO notificationDTO ) {
		// Each result begins with this label followed directly by the thread ID, e.g. "Backend
		// Notification: 42".
		StringBuilder logInfo = new StringBuilder( "Backend Notification: " );

		logInfo.append( Thread.currentThread( ).getId( ) );

		if ( notificationDTO instanceof AccessPointNotificationDTO ) {
			logInfo.append( " ap: " );
			logInfo.append( ( (AccessPointNotificationDTO) notificationDTO ).getAccessPointId( ) );
			if ( this.withLineFeed )
				logInfo.append( NEWLINE );
		}
		// Tested independently of the test above, so an object of both types prints both " ap: "
		// and " ap2: ".
		if ( notificationDTO instanceof AccessPointExchangeNotificationDTO ) {
			logInfo.append( " ap2: " );
			logInfo.append( ( (AccessPointExchangeNotificationDTO) notificationDTO ).getNewAccessPointId( ) );
			if ( this.withLineFeed )
				logInfo.append( NEWLINE );
		}
		// Notification type and caller ID are printed for every DTO, whatever its subtype.
		logInfo.append( " n-type: " );
		logInfo.append( notificationDTO.getNotificationType( ) );
		if ( this.withLineFeed )
			logInfo.append( NEWLINE );

		logInfo.append( " caller ID: " );
		logInfo.append( notificationDTO.getCallerId( ) );
		if ( this.withLineFeed )
			logInfo.append( NEWLINE );

		// A request ID of -1 counts as absent, and the whole " req. ID: " section is left out.
		if ( notificationDTO.getRequestId( ) != -1 ) {
			logInfo.append( " req. ID: " );
			logInfo.append( notificationDTO.getRequestId( ) );
			if ( this.withLineFeed )
				logInfo.append( NEWLINE );
		}

		// Entries are numbered from 0 by the counter i, e.g. " accesspoint 0:{ id:X MODE}", where
		// the inclusion mode follows without a label.
		if ( notificationDTO instanceof AccessPointListNotificationDTO ) {
			int i = 0;
			for ( AccessPointDTO accessPointDTO : ( (AccessPointListNotificationDTO) notificationDTO ).getAccessPointDTOs( ) ) {
				logInfo.append( " accesspoint " );
				logInfo.append( i );
				logInfo.append( ":{" );
				logInfo.append( " id:" );
				logInfo.append( accessPointDTO.getAccessPointId( ) );
				logInfo.append( " " );
				logInfo.append( accessPointDTO.getInclusionMode( ) );
				logInfo.append( "}" );
				i++;
				if ( this.withLineFeed )
					logInfo.append( NEWLINE );
			}
		}
		if ( notificationDTO instanceof AccessPointDevicesNotificationDTO ) {
			int i = 0;
			for ( DeviceDTO deviceDTO : ( (AccessPointDevicesNotificationDTO) notificationDTO ).getDeviceDTOs( ) ) {
				logInfo.append( " device " );
				logInfo.append( i );
				logInfo.append( ":{" );
				logInfo.append( " id:" );
				logInfo.append( deviceDTO.getDeviceId( ) );
				logInfo.append( " type:" );
				// toString is called directly, so a null type or description DTO throws
				// NullPointerException instead of printing "null".
				logInfo.append( deviceDTO.getTypeDTO( ).toString( ) );
				logInfo.append( " description:" );
				logInfo.append( deviceDTO.getDescDTO( ).toString( ) );
				logInfo.append( " version:" );
				int version = deviceDTO.getFirmwareVersion( );
				// Reads the int as three packed bytes, because shift binds tighter than &: bits
				// 16-23, 8-15 and 0-7, and higher bits are ignored. E.g. 66051 (0x010203) prints
				// "1.2.3".
				logInfo.append( String.format( "%d.%d.%d", version >> 16 & 0xFF, version >> 8 & 0xFF, version & 0xFF ) );
				logInfo.append( " availableversion:" );
				version = deviceDTO.getAvailableFirmwareVersion( );
				logInfo.append( String.format( "%d.%d.%d", version >> 16 & 0xFF, version >> 8 & 0xFF, version & 0xFF ) );
				logInfo.append( " " );
				logInfo.append( deviceDTO.getInclusionState( ) );
				logInfo.append( " " );
				logInfo.append( deviceDTO.getUpdateState( ) );
				logInfo.append( "}" );
				i++;
				if ( this.withLineFeed )
					logInfo.append( NEWLINE );
			}
		}

		if ( notificationDTO instanceof DeviceNotificationDTO ) {
			logInfo.append( " device: " );
			logInfo.append( ( (DeviceNotificationDTO) notificationDTO ).getDeviceId( ) );
			if ( this.withLineFeed )
				logInfo.append( NEWLINE );

		}

		if ( notificationDTO instanceof DeviceConfigurationPendingNotificationDTO ) {
			logInfo.append( " configuration pending: " );
			logInfo.append( ( (DeviceConfigurationPendingNotificationDTO) notificationDTO ).getConfigurationPending( ) );
			if ( this.withLineFeed )
				logInfo.append( NEWLINE );
		}

		// Type and description each end with their own newline when line feeds are on.
		if ( notificationDTO instanceof DeviceInclusionRequestedNotificationDTO ) {
			logInfo.append( " type:" );
			logInfo.append( ( (DeviceInclusionRequestedNotificationDTO) notificationDTO ).getTypeDTO( ).toString( ) );
			if ( this.withLineFeed )
				logInfo.append( NEWLINE );
			logInfo.append( " description:" );
			logInfo.append( ( (DeviceInclusionRequestedNotificationDTO) notificationDTO ).getDescDTO( ).toString( ) );
			if ( this.withLineFeed )
				logInfo.append( NEWLINE );
		}

		if ( notificationDTO instanceof DeviceChannelNotificationDTO ) {
			logInfo.append( " channel: " );
			logInfo.append( ( (DeviceChannelNotificationDTO) notificationDTO ).getChannelIndex( ) );
			if ( this.withLineFeed )
				logInfo.append( NEWLINE );
		}

		if ( notificationDTO instanceof DeviceUpdateStateNotificationDTO ) {
			logInfo.append( " " );
			logInfo.append( ( (DeviceUpdateStateNotificationDTO) notificationDTO ).getUpdateState( ) );
			if ( this.withLineFeed )
				logInfo.append( NEWLINE );
		}

		if ( notificationDTO instanceof DeviceValuesNotificationDTO ) {
			DeviceValuesNotificationDTO deviceValuesDTO = (DeviceValuesNotificationDTO) notificationDTO;
			logInfo.append( " values: " );
			// Every key prints as " key : value, ", so the last pair also ends with ", ". The
			// newline comes once after all keys, not after each pair.
			for ( String key : deviceValuesDTO.getDeviceParameterKeys( ) ) {
				logInfo.append( " " );
				logInfo.append( key );
				logInfo.append( " : " );
				logInfo.append( deviceValuesDTO.getDeviceParameter( key ) );
				logInfo.append( ", " );
			}
			if ( this.withLineFeed )
				logInfo.append( NEWLINE );
		}
		if ( notificationDTO instanceof DeviceChannelValuesNotificationDTO ) {
			DeviceChannelValuesNotificationDTO deviceValuesDTO = (DeviceChannelValuesNotificationDTO) notificationDTO;
			logInfo.append( " values: " );
			for ( String key : deviceValuesDTO.getDeviceParameterKeys( ) ) {
				logInfo.append( " " );
				logInfo.append( key );
				logInfo.append( " : " );
				logInfo.append( deviceValuesDTO.getDeviceParameter( key ) );
				logInfo.append( ", " );
			}
			if ( this.withLineFeed )
				logInfo.append( NEWLINE );
		}
		if ( notificationDTO instanceof DeviceChannelsValuesNotificationDTO ) {
			DeviceChannelsValuesNotificationDTO channelsValuesNotificationDTO = (DeviceChannelsValuesNotificationDTO) notificationDTO;
			// Each channel gets a header and then its own key list. With line feeds on, this makes
			// two newlines per channel.
			for ( Integer channelIndex : channelsValuesNotificationDTO.getChannels( ) ) {
				logInfo.append( " channel: " );
				logInfo.append( channelIndex );
				if ( this.withLineFeed )
					logInfo.append( NEWLINE );

				logInfo.append( " values: " );
				for ( String key : channelsValuesNotificationDTO.getDeviceChannelParameterKeys( channelIndex ) ) {
					logInfo.append( " " );
					logInfo.append( key );
					logInfo.append( " : " );
					logInfo.append( channelsValuesNotificationDTO.getDeviceParameter( channelIndex, key ) );
					logInfo.append( ", " );
				}
				if ( this.withLineFeed )
					logInfo.append( NEWLINE );
			}
		}
		// Only the parameter name is appended after the " value: " label.
		if ( notificationDTO instanceof DeviceChannelParameterNotificationDTO ) {
			logInfo.append( " value: " );
			logInfo.append( ( (DeviceChannelParameterNotificationDTO) notificationDTO ).getParameterName( ) );
			if ( this.withLineFeed )
				logInfo.append( NEWLINE );
		}

		if ( notificationDTO instanceof AccessPointDutyCycleNotificationDTO ) {
			logInfo.append( "duty cycle value: " );
			logInfo.append( ( (AccessPointDutyCycleNotificationDTO) notificationDTO ).getDutyCycleValue( ) );
			if ( this.withLineFeed )
				logInfo.append( NEWLINE );
		}

		// Link partners are numbered from 0 in list order, the same way as the access point
		// entries above.
		if ( notificationDTO instanceof DeviceChannelLinksNotificationDTO ) {
			int i = 0;
			for ( LinkPartnerDTO linkPartnerDTO : ( (DeviceChannelLinksNotificationDTO) notificationDTO )
					.getLinkPartnerDTOs( ) ) {
				logInfo.append( " link " );
				logInfo.append( i );
				logInfo.append( ":{" );
				logInfo.append( " id:" );
				logInfo.append( linkPartnerDTO.getLinkPartnerId( ) );
				logInfo.append( " channel: " );
				logInfo.append( linkPartnerDTO.getChannelIndex( ) );
				logInfo.append( "}" );
				i++;
				if ( this.withLineFeed )
					logInfo.append( NEWLINE );
			}
		}
		// Nothing is trimmed, so with line feeds enabled the text ends with a newline after its
		// last section.
		return logInfo.toString( );
	}
}
